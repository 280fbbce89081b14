/*
 * Runs the Wi-Fi transfer end to end inside Robolectric. setWifi fakes a connected or lost Wi-Fi
 * network. startScan starts the singleton TransferServer on port 7080 and then ScanActivity, which
 * scans the subnet and lists the addresses that answer. send picks a device and waits for the
 * confirm dialog. Background work is awaited by polling while the main looper is idled. Results
 * come back through a TransferListener that sets the finished flag and records one entry per file.
 */
package mobi.elrora.wifitransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The transfer runs on loopback only: the Wi-Fi address is 127.0.0.9, so the /24 scan covers
 * 127.0.0.1-254, where every address reaches this app's own server on port 7080.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

  /**
   * Holds the source files and the receiving storage folder, and deletes them after each test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Application app;
  private File storage;
  private ArrayList<String> files = new ArrayList<>();
  /**
   * Set by the listener's onFinish and read by polling loops; AtomicBoolean keeps the value
   * visible even if the listener runs on another thread.
   */
  private AtomicBoolean finished = new AtomicBoolean();
  /**
   * Gets one "name=success" entry per onRequest call, in call order; tests compare the whole list
   * as a string.
   */
  private List<String> results = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    storage = tmp.newFolder("storage");
    // A fixed seed gives the three files the same contents on every run. The sizes also form the
    // file names, such as file70000.bin, that the assertions look for.
    Random random = new Random(4);
    for (int size : new int[] {70000, 5, 12345}) {
      byte[] data = new byte[size];
      random.nextBytes(data);
      File file = tmp.newFile("file" + size + ".bin");
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(data);
      }
      files.add(file.getPath());
    }
  }

  /**
   * Stops the server so the next test can start it again on the same port. It also removes the
   * extra host that the scan test plants in LanScanner's static set, so later scans do not ping
   * it.
   */
  @After
  public void tearDown() {
    TransferServer.getInstance(app).stopServer();
    ((Set<?>) ReflectionHelpers.getStaticField(LanScanner.class, "foundHosts")).remove("127.0.1.5");
  }

  private void setWifi(boolean connected) throws Exception {
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only the Wi-Fi entry is replaced; its connected flag decides whether ScanActivity scans or
    // shows the no-Wi-Fi alert.
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, connected));
    // the shadow leaves the type names unset
    for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
      ReflectionHelpers.setField(network, "mTypeName",
          network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.9"));
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
  }

  /** Starts the receiving server, then ScanActivity with the files, and waits for the scan's end. */
  private ScanActivity startScan() throws Exception {
    // Wi-Fi must be up before the activity starts, and the server must be running before the scan;
    // otherwise the device list would stay empty.
    setWifi(true);
    // The static port and storage path are set before the server is fetched and started, so
    // received files land in the temporary storage folder.
    TransferServer.setPort(7080);
    TransferServer.setStoragePath(storage.getPath());
    TransferServer server = TransferServer.getInstance(app);
    server.setListener(new TransferListener() {
      @Override
      public void onFinish() {
        finished.set(true);
      }

      @Override
      public void onRequest(String fileName, boolean success) {
        results.add(fileName + "=" + success);
      }
    });
    server.startServer();
    Intent intent = new Intent(app, ScanActivity.class).putStringArrayListExtra("files", files);
    final ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
    // The scanning layout is hidden once the scan has ended, which marks the point where the
    // device list is complete.
    waitFor(() -> activity.findViewById(R.id.scanning_layout).getVisibility() == View.GONE);
    return activity;
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for up to 60 s and fails with "timed out". Each round idles the main
    // looper, so callbacks that background work posted there run before the condition is checked
    // again.
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The last dialog shown with this title. */
  private static AlertDialog dialog(String title) {
    AlertDialog found = null;
    // Every shown dialog is checked and the last match is kept, so the newest dialog with this
    // title wins; the result is null when none matches.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog
          && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
        found = (AlertDialog) dialog;
      }
    }
    return found;
  }

  /** Picks the first device, sends, and returns the receiver's confirm dialog. */
  private AlertDialog send(ScanActivity activity) throws Exception {
    ListView list = activity.findViewById(R.id.device_list_view);
    // Clicking position 0 selects the first listed device before the send button is pressed.
    list.performItemClick(list.getChildAt(0), 0, 0);
    activity.findViewById(R.id.send_layout).performClick();
    String title = app.getString(R.string.confirm);
    // The confirm dialog appears only after the send request has gone through the server, so it is
    // polled for.
    waitFor(() -> dialog(title) != null);
    return dialog(title);
  }

  @Test
  public void scansTheSubnetAndListsTheDevicesThatAnswer() throws Exception {
    ScanActivity activity = startScan();

    // While scanning, the status line shows the scanning label followed by the address being
    // probed.
    assertTrue(text(activity.findViewById(R.id.scanning_ip))
        .startsWith(app.getString(R.string.scanning) + "127.0.0."));
    assertEquals(app.getString(R.string.my_ip) + "127.0.0.9", text(activity.findViewById(R.id.local_ip)));
    ListView list = activity.findViewById(R.id.device_list_view);
    assertTrue(list.getAdapter().getCount() > 0);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      LanScanner.HostInfo host = (LanScanner.HostInfo) list.getAdapter().getItem(i);
      // every other loopback address reaches the server; the own address is skipped
      assertEquals(TransferUtils.getDeviceModel(), host.getName());
      assertTrue(host.getAddress().startsWith("127.0.0."));
      assertFalse(host.getAddress().equals("127.0.0.9"));
    }
  }

  @Test
  public void sendsEveryFileToThePickedDeviceOnceConfirmed() throws Exception {
    ScanActivity activity = startScan();
    AlertDialog confirm = send(activity);

    // 70000 + 5 + 12345 = 82350 bytes, the total that the confirm message must show in formatted
    // form.
    long total = 70000 + 5 + 12345;
    String message = String.valueOf(shadowOf(confirm).getMessage());
    assertTrue(message, message.startsWith("127.0.0."));
    // The message names file12345.bin, the last of the three paths, followed by an ellipsis.
    assertTrue(message, message.contains(" " + app.getString(R.string.will_send) + " file12345.bin..."));
    assertTrue(message, message.contains("3 " + app.getString(R.string.item)));
    assertTrue(message, message.endsWith(app.getString(R.string.size) + TransferUtils.formatFileSize(total)));
    // Accepting starts the transfer; the test then waits until onFinish has set the flag.
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(finished::get);

    for (String path : files) {
      File received = new File(storage, new File(path).getName());
      // Each received file, found by name in storage, must match its source byte for byte.
      assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(received.toPath()));
    }
    // One onRequest per file, in the order the paths were listed.
    assertEquals("[file70000.bin=true, file5.bin=true, file12345.bin=true]", results.toString());
    AlertDialog transfer = dialog(app.getString(R.string.transferring));
    // The progress dialog is closed at the end but still shows 100%.
    assertFalse(transfer.isShowing());
    assertEquals("100%", text(shadowOf(transfer).getView().findViewById(R.id.progress_value)));
  }

  @Test
  public void cancelInTheConfirmDialogRejectsAndWritesNothing() throws Exception {
    ScanActivity activity = startScan();
    AlertDialog confirm = send(activity);

    confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Nothing should happen after the rejection, so there is no condition to wait for; a fixed
    // pause lets any stray work run before the checks.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();

    // No file was written and onFinish was never called.
    assertEquals(0, storage.list().length);
    assertFalse(finished.get());
    // /reject answers with nothing, which the server sends as an empty 200 response
    assertEquals("", new RequestSender(app, "http://127.0.0.1:7080/reject").sendPost(null));
  }

  @Test
  public void withoutWifiShowsTheAlertAndCloses() throws Exception {
    // Wi-Fi is down before the activity is built, so setup shows the alert instead of scanning.
    setWifi(false);
    ScanActivity activity = Robolectric.buildActivity(ScanActivity.class,
        new Intent(app, ScanActivity.class).putStringArrayListExtra("files", files)).setup().get();

    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.alert), String.valueOf(shadowOf(alert).getTitle()));
    assertEquals(app.getString(R.string.no_wifi), String.valueOf(shadowOf(alert).getMessage()));
    // The button's handler finishes the activity once the main looper runs it.
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  /** A host found earlier outside the subnet is pinged too; stop drops what is still queued. */
  @Test
  public void aScanEndsAfterEveryQueuedPingAndStopEndsIt() throws Exception {
    setWifi(true);
    Set<String> known = ReflectionHelpers.getStaticField(LanScanner.class, "foundHosts");
    known.clear();
    known.add("127.0.1.5");
    List<String> events = new ArrayList<>();
    LanScanner scanner = new LanScanner(app, new LanScanner.ScanListener() {
      @Override public void onScanFinished() {
        events.add("finished");
      }

      @Override public void onHostFound(LanScanner.HostInfo info) {}

      @Override public void onScanning(String host) {
        events.add(host);
      }

      @Override public void onLocalIp(String ip) {}
    });
    scanner.startScan();
    waitFor(() -> events.contains("finished"));
    // 127.0.1.5 and 127.0.0.1-254 but the own 127.0.0.9
    assertEquals(254, events.indexOf("finished"));

    scanner.startScan();
    // The executor is read before stop, so the test can wait for the tasks it already holds to
    // end.
    ExecutorService executor = ReflectionHelpers.getField(scanner, "executor");
    scanner.stop();
    assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    // The last "finished" is still the first scan's, so the stopped scan never reported an end.
    assertEquals(254, events.lastIndexOf("finished"));
  }

  @Test
  public void anEmptyFileInTheBatchLeavesTheFilesAfterIt() throws Exception {
    // The empty file goes in at index 1, between file70000.bin and file5.bin, so the later files
    // show whether the transfer carried on past it.
    files.add(1, tmp.newFile("empty.bin").getPath());
    ScanActivity activity = startScan();
    send(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(finished::get);

    assertEquals("[file70000.bin=true, empty.bin=true, file5.bin=true, file12345.bin=true]",
        results.toString());
    // file12345.bin, sent after the empty file, arrives at its full length.
    assertEquals(12345, new File(storage, "file12345.bin").length());
  }

  @Test
  public void aDownloadCancelledForLostWifiClosesItsDialogAndFinishes() throws Exception {
    ScanActivity activity = startScan();
    send(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Wi-Fi is dropped right after the transfer is accepted, while the download is under way.
    setWifi(false);
    TransferHttpServer server = TransferServer.getInstance(app).getServer();
    waitFor(() -> {
      // The task is read through reflection on every round, because the field may still be null
      // when polling starts.
      AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(server, "transferTask");
      return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    });

    // The task ends cancelled, yet onFinish still fires and the progress dialog is closed.
    assertTrue(((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(server, "transferTask")).isCancelled());
    assertTrue(finished.get());
    assertFalse(((Dialog) ReflectionHelpers.getField(server, "progressDialog")).isShowing());
  }

  @Test
  public void aServerStartedTwiceKeepsAnswering() throws Exception {
    setWifi(true);
    TransferServer.setPort(7080);
    TransferServer.getInstance(app).startServer();
    // A second startServer on a running server must leave it serving. Three requests in a row
    // check that /host_name keeps answering with the device model.
    TransferServer.getInstance(app).startServer();
    for (int i = 0; i < 3; i++) {
      assertEquals(TransferUtils.getDeviceModel(),
          new RequestSender(app, "http://127.0.0.1:7080/host_name").sendPost(null));
    }
  }
}
