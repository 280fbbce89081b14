/*
 * Lets the user pick a device on the Wi-Fi network and send it the files named in the launching
 * intent. onCreate starts the shared transfer server, hooks its progress and file-result
 * callbacks, and runs a LanScanner whose results fill the device list. Pressing send posts the
 * file names, total size and the chosen device's key to that device's /confirm endpoint on a
 * background thread; the reply, progress updates and each file result come back as handler
 * messages, so the dialog and views are updated on the handler's thread.
 */
package mobi.elrora.wifitransfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.elrora.wifitransfer.LanScanner.HostInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ScanActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Static; set from the selected device's key in selectDevice and sent with each confirm and
   * cancel request.
   */
  public static String requestKey = "";
  /**
   * Replaced in onCreate by the intent's files extra; the last entry is the one shown in the
   * progress dialog.
   */
  public static List<String> files = new ArrayList<>();

  private Context context;
  private AlertDialog dialog = null;
  private ListView deviceListView = null;
  private DeviceAdapter adapter = null;
  private List<HostInfo> devices;
  private HostInfo selectedDevice;
  private TextView fileNameView;
  private TextView fileSizeView;
  private TextView fileLocalView;
  private TextView fileToView;
  private TextView progressValueView;
  private ProgressBar progressBar;
  /**
   * Sum of the selected files' sizes, written by the send thread and read by the handler for the
   * percentage.
   */
  private long totalSize;
  /**
   * The handler adds each reported value to this, so reported values are treated as increments,
   * not running totals.
   */
  private long bytesSent = 0;
  /**
   * Count of file results received, compared with files.size() to close the dialog.
   */
  private int finishedCount = 0;
  private TransferHttpServer server = null;
  private LinearLayout scanningLayout = null;
  private Button sendButton = null;
  private TextView scanningIpView = null;
  private TextView localIpView = null;
  private TextView noDeviceView;
  /**
   * True from creation until a scan finishes; refresh is ignored while it is set.
   */
  private boolean scanning = true;
  private LanScanner scanner;

  LanScanner.ScanListener scanListener = new LanScanner.ScanListener() {

    @Override
    public void onScanFinished() {
      // The empty-list notice is shown only after the whole range has been pinged, not during the
      // scan.
      if (devices.size() == 0) {
        noDeviceView.setVisibility(View.VISIBLE);
      }
      scanning = false;
      scanningLayout.setVisibility(View.GONE);
      localIpView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScanning(String host) {
      scanningIpView.setText(getString(R.string.scanning) + host);
    }

    @Override
    public void onHostFound(HostInfo info) {
      // Hosts are matched by address, so a host reported again is listed once.
      boolean exist = false;
      for (HostInfo device : devices) {
        if (device.getAddress().equals(info.getAddress())) {
          exist = true;
          break;
        }
      }
      if (!exist) {
        devices.add(info);
        adapter.notifyDataSetChanged();
      }
    }

    @Override
    public void onLocalIp(String ip) {
      localIpView.setText(getString(R.string.my_ip) + ip);
    }
  };

  Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 111:
          // Any reply other than "received", including "error" from a failed request, ends here
          // with a toast naming the device.
          String reply = (String) msg.obj;
          if (!"received".equals(reply)) {
            String format = context.getString(R.string.connect_failed);
            Toast.makeText(
                context, String.format(format, selectedDevice.getAddress()), Toast.LENGTH_SHORT)
                .show();
            return;
          }
          // Example: with three files only the third file's name and path are shown, while the
          // size line gives the count 3 and the total size of all three.
          String filePath = files.get(files.size() - 1);
          File file = new File(filePath);
          View view = LayoutInflater.from(context)
              .inflate(R.layout.transferring, null);
          fileNameView = (TextView) view.findViewById(R.id.file_name);
          fileSizeView = (TextView) view.findViewById(R.id.file_size);
          fileLocalView = (TextView) view.findViewById(R.id.file_local);
          fileToView = (TextView) view.findViewById(R.id.file_to);
          progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
          progressValueView = (TextView) view.findViewById(R.id.progress_value);
          fileNameView.setText(file.getName());
          fileSizeView.setText(
              files.size() + " " + getString(R.string.item) + ","
                  + TransferUtils.formatFileSize(totalSize));
          fileLocalView.setText(filePath);
          fileToView.setText(selectedDevice.getAddress());
          // The dialog and its progress bar are built only after the device accepts, so progress
          // messages arriving before the first acceptance find progressBar null and are dropped.
          dialog = new AlertDialog.Builder(context)
              .setTitle(getString(R.string.transferring))
              .setView(view)
              .setNegativeButton(getString(R.string.cancel),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      // Cancel sends request_key to the device's /cancel endpoint on a new thread,
                      // since network calls can't run on the main thread; the reply is ignored.
                      new Thread(new Runnable() {
                        @Override public void run() {
                          String requestUrl =
                              "http://" + selectedDevice.address + ":" + TransferServer.port
                                  + "/cancel";
                          RequestSender sender = new RequestSender(context, requestUrl);
                          List<NameValuePair> params = new ArrayList<NameValuePair>();
                          params.add(new BasicNameValuePair("request_key", requestKey));
                          sender.sendPost(params);
                        }
                      }).start();
                    }
                  }).create();
          dialog.setCanceledOnTouchOutside(false);
          dialog.show();
          break;
        case 222:
          // Completion only counts results. The dialog closes after one result per file, whatever
          // its accepted flag.
          finishedCount++;
          if (finishedCount == files.size()) {
            if (dialog != null) {
              dialog.dismiss();
            }
          }
          break;
        case 555:
          if (progressBar == null) {
            return;
          }
          long progress = (Long) msg.obj;
          bytesSent += progress;
          progressBar.setMax(100);
          // Empty files give a total of 0, so the percentage is skipped rather than dividing by
          // zero.
          if (totalSize == 0) {
            return;
          }
          // Multiplying before dividing keeps the fraction: 1,000,000 of 4,000,000 bytes gives
          // 100,000,000 / 4,000,000 = 25.
          int percent = (int) (bytesSent * 100 / totalSize);
          progressBar.setProgress(percent);
          progressValueView.setText(percent + "%");
          break;
      }
    }
  };

  @Override public void onClick(View v) {
    if (v.getId() == R.id.send_layout) {
      // adapter is null when onCreate stopped at the no-Wi-Fi alert.
      if (adapter == null) {
        return;
      }
      selectDevice();
      // With no row checked, selectedDevice keeps its earlier value, so only a send before any
      // selection stops here.
      if (selectedDevice == null) {
        return;
      }
      // Counters reset here, before the thread recomputes totalSize, so a second send starts from
      // zero.
      bytesSent = 0;
      finishedCount = 0;
      totalSize = 0;
      new Thread(new Runnable() {
        @Override
        public void run() {
          List<NameValuePair> params = new ArrayList<NameValuePair>();
          for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i));
            totalSize += file.length();
            // Names are numbered file_name0, file_name1 and so on in list order; only names and
            // the combined length are sent, not the contents.
            params.add(new BasicNameValuePair("file_name" + i, file.getName()));
          }
          params.add(new BasicNameValuePair("file_length", "" + totalSize));
          params.add(new BasicNameValuePair("request_key", requestKey));
          String url = "http://" + selectedDevice.getAddress() + ":" + TransferServer.port
              + "/confirm";
          String ret = new RequestSender(context, url).sendPost(params);
          Message msg = new Message();
          msg.obj = ret;
          msg.what = 111;
          handler.sendMessage(msg);
        }
      }).start();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    context = this;
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(context.getString(R.string.choose_device_title));
    setContentView(R.layout.scan);
    // Without Wi-Fi the alert closes the activity and nothing else is set up, so later handlers
    // must allow for null fields such as adapter and scanner.
    if (!TransferUtils.isWifiConnected(context)) {
      dialog = new AlertDialog.Builder(context)
          .setTitle(getString(R.string.alert))
          .setMessage(getString(R.string.no_wifi))
          .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              dialogInterface.dismiss();
              ScanActivity.this.finish();
            }
          }).show();
      return;
    }
    scanningLayout = (LinearLayout) findViewById(R.id.scanning_layout);
    scanningIpView = (TextView) findViewById(R.id.scanning_ip);
    localIpView = (TextView) findViewById(R.id.local_ip);
    noDeviceView = (TextView) findViewById(R.id.no_device);
    sendButton = (Button) findViewById(R.id.send_layout);
    sendButton.setOnClickListener(this);
    Intent intent = getIntent();
    // The launching intent must supply a files string list; it replaces the static list.
    files = intent.getStringArrayListExtra("files");
    deviceListView = (ListView) findViewById(R.id.device_list_view);
    TransferServer transferServer = TransferServer.getInstance(context);
    // Registered through a static call, so it keeps posting to this activity's handler until
    // another listener replaces it or onDestroy clears it.
    HttpServer.setProgressListener(new HttpServer.ProgressListener() {
      @Override
      public void onProgress(long bytesRead) {
        Message msg = new Message();
        msg.what = 555;
        msg.obj = bytesRead;
        handler.sendMessage(msg);
      }
    });

    // The server is shared through the TransferServer holder and started only if none exists yet.
    server = transferServer.getServer();
    if (server == null) {
      transferServer.startServer();
      server = transferServer.getServer();
    }
    // Every file result, accepted or not, counts as one finished file.
    // A server that failed to start is not kept, so there may be none to listen to.
    if (server != null) {
      server.setListener(new TransferHttpServer.FileResultListener() {

        @Override public void onFileResult(String fileName, boolean accepted) {
          Message msg = new Message();
          msg.what = 222;
          handler.sendMessage(msg);
        }

        @Override
        public Context getContext() {
          return context;
        }
      });
    }
    // devices must exist before the scan starts, since scan callbacks and the adapter read it.
    devices = new ArrayList<HostInfo>();
    adapter = new DeviceAdapter(context);
    deviceListView.setAdapter(adapter);
    scanner = new LanScanner(this, scanListener);
    // The views switch to the scanning state after startScan; the callbacks that reverse them
    // arrive later through the scanner's handler.
    scanner.startScan();
    localIpView.setVisibility(View.GONE);
    scanningLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item id 0 is the refresh action handled in onOptionsItemSelected.
    MenuItem refreshItem = menu.add(Menu.NONE, 0, 1, "refresh");
    refreshItem.setIcon(R.drawable.ic_refresh);

    MenuItemCompat.setShowAsAction(refreshItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    dialog = null;
    // Clearing the listeners stops server callbacks from reaching this activity after it is
    // destroyed; stopping the scanner shuts its ping pool down.
    HttpServer.setProgressListener(null);
    if (server != null) {
      server.setListener(null);
    }
    if (scanner != null) {
      scanner.stop();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 0:
        // A refresh while scanning is ignored, so at most one scan is started from this screen at
        // a time.
        if (scanning) {
          return super.onOptionsItemSelected(item);
        }
        if (!TransferUtils.isWifiConnected(context)) {
          dialog = new AlertDialog.Builder(context)
              .setTitle(getString(R.string.alert))
              .setMessage(getString(R.string.no_wifi))
              .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                  dialogInterface.dismiss();
                }
              }).show();
          return super.onOptionsItemSelected(item);
        }
        scanning = true;
        // Clearing the list lets the new scan refill it from scratch; hosts from earlier scans are
        // still pinged first by the scanner.
        devices.clear();
        adapter.notifyDataSetChanged();
        if (scanner != null) {
          scanner.startScan();
        }
        scanningLayout.setVisibility(View.VISIBLE);
        localIpView.setVisibility(View.GONE);
        noDeviceView.setVisibility(View.GONE);
        break;
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private void selectDevice() {
    // A negative position means no row is checked, leaving selectedDevice and requestKey
    // unchanged.
    int position = deviceListView.getCheckedItemPosition();
    if (position >= 0) {
      selectedDevice = devices.get(position);
      requestKey = selectedDevice.getKey();
    }
  }

  /**
   * Shows each found host as "name (address)"; it reads the activity's devices list directly, so
   * callers must notify it after changing that list.
   */
  class DeviceAdapter extends BaseAdapter {

    private TextView nameView;
    private Context context;
    private LayoutInflater inflater;

    public DeviceAdapter(Context context) {
      this.context = context;
      inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
      return devices.size();
    }

    @Override
    public Object getItem(int position) {
      return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions serve as ids, so ids shift when the list is cleared and refilled.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused and only their text is reset.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.device_item, null);
      }
      nameView = (TextView) convertView.findViewById(R.id.device_name);
      HostInfo host = (HostInfo) getItem(position);
      nameView.setText(host.getName() + " (" + host.getAddress() + ")");
      return convertView;
    }
  }
}
