/*
 * Finds peers on the local Wi-Fi network by pinging each address that shares the device's first
 * three octets from a 50-thread pool, then asking each live host for its name over HTTP. Worker
 * threads report through handler messages, so ScanListener callbacks run on the thread that built
 * the scanner: code 222 carries a found HostInfo and code 111 marks one ping done. The scan
 * finishes when completedPings reaches queuedPings.
 */
package mobi.elrora.wifitransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LanScanner {

  private Context context;
  private ScanListener listener;
  /**
   * Static, so addresses found persist across scanners and scans; nothing removes them.
   */
  private static Set<String> foundHosts = new HashSet<>();
  private int completedPings = 0;
  private int queuedPings = 0;
  private Runtime runtime = Runtime.getRuntime();
  private String subnetPrefix;
  /**
   * One echo request with a half-second deadline; pingHost appends the address.
   */
  private String pingCommand = "ping -c 1 -w 0.5 ";
  private String localIp;
  private int localLastOctet;
  private ExecutorService executor = null;
  private int firstHost = 1;
  private int lastHost = 254;

  interface ScanListener {

    public void onScanFinished();

    public void onHostFound(HostInfo info);

    public void onScanning(String host);

    public void onLocalIp(String ip);
  }

  /**
   * address holds the IP and name holds the peer's reported host name.
   */
  class HostInfo {
    String address;
    String name;
    String key;

    public String getName() {
      return name;
    }

    public String getAddress() {
      return address;
    }

    public String getKey() {
      return key;
    }
  }

  Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 222:
          HostInfo host = (HostInfo) msg.obj;
          foundHosts.add(host.address);
          if (host != null) {
            listener.onHostFound(host);
          }
          break;
        case 111:
          // Pinging completed
          completedPings++;
          listener.onScanning((String) msg.obj);
          // The scan ends once every queued ping has completed: the subnet's addresses but the
          // local one, plus the re-pinged earlier hosts outside the subnet.
          if (completedPings == queuedPings) {
            listener.onScanFinished();
            try{
              executor.shutdown();
            }catch (Exception e){
            }
            executor = null;
          }
          break;
      }
    }
  };

  public LanScanner(Context context, ScanListener listener) {
    this.context = context;
    this.listener = listener;
    completedPings = 0;
  }

  public void stop(){
    if(executor != null){
      try{
        executor.shutdownNow();
      }catch (Exception e){}
    }
  }

  public void startScan() {
    // A scan already in progress keeps its pool, so a second call is ignored until onScanFinished
    // clears executor.
    if(executor != null){
      return;
    }
    completedPings = 0;
    queuedPings = 0;
    // Create a threadpool for our pings
    executor = Executors.newFixedThreadPool(50);

    // Obtain subnet prefix for the current wifi network
    subnetPrefix = getSubnetPrefix();
    if ((subnetPrefix == null) || "".equals(subnetPrefix)) {
      Toast.makeText(context, "Failure", Toast.LENGTH_LONG).show();
      return;
    }
    // Ping hosts found by earlier scans again
    for (String host : foundHosts.toArray(new String[0])) {
      if (!host.equals(localIp)) {
        pingHost(host);
      }
    }
    // Queue a ping for each address in the subnet
    for (int host = firstHost; host <= lastHost; host++) {
      // This is the current host's address
      if (host == localLastOctet) {
        continue;
      }
      // Example: prefix 192.168.1. and host 37 give 192.168.1.37.
      String hostToTry = subnetPrefix + host;
      // A host found by an earlier scan is queued above already.
      if (foundHosts.contains(hostToTry)) {
        continue;
      }
      pingHost(hostToTry);
    }
  }

  /**
   * Every task posts code 111 from its finally block, whether the ping succeeded, failed or threw,
   * which is what lets completedPings reach queuedPings.
   */
  private void pingHost(final String host) {
    queuedPings++;
    executor.execute(new Runnable() {
      public void run() {
        Process proc = null;
        try {
          proc = runtime.exec(pingCommand + host);
          int returnVal = proc.waitFor();
          // Exit status 0 means a reply arrived; the host is listed only if its host_name endpoint
          // also answers, since sendPost returns "error" on a failure or a non-200 status.
          if (returnVal == 0) {
            // host is alive
            RequestSender sender = new RequestSender(context,
                "http://" + host + ":" + TransferServer.port + "/host_name");
            String hostName = sender.sendPost(null);
            if (!"error".equals(hostName)) {
              HostInfo info = new HostInfo();
              info.name = hostName;
              info.address = host;
              // The key comes from the address alone; ScanActivity sends it as request_key.
              info.key = TransferUtils.createUniqueId(host);
              Message msg = new Message();
              msg.obj = info;
              msg.what = 222;
              handler.sendMessage(msg);
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          if (proc != null) {
            proc.destroy();
          }
          Message msg = new Message();
          msg.obj = host;
          msg.what = 111;
          handler.sendMessage(msg);
        }
      }
    });
  }

  // Gets your Wi-Fi IPv4 address
  public String getWifiIpAddress(Context context) {
    // getIpAddress gives the address as an int in little-endian byte order, which formatIpAddress
    // turns into dotted text.
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

    return Formatter.formatIpAddress(ipAddress);
  }

  public String getSubnetPrefix() {
    localIp = getWifiIpAddress(context);
    localLastOctet = Integer.parseInt(localIp.substring((localIp.lastIndexOf(".") + 1)));
    listener.onLocalIp(localIp);
    if (!localIp.equals("")) {
      return localIp.substring(0, localIp.lastIndexOf(".") + 1);
    } else {
      return null;
    }
  }

}
