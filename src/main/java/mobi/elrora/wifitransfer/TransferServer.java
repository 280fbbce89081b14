/*
 * Keeps one shared holder per process and starts its server on the static port only while Wi-Fi is
 * connected. The port and the listener are read when the server is created, so setting either
 * afterwards does not reach a server already built.
 */
package mobi.elrora.wifitransfer;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;

/**
 * Process-wide singleton that owns at most one TransferHttpServer.
 */
public class TransferServer {

  public static String storagePath = Environment.getExternalStorageDirectory() + "";
  public static int port;

  private static TransferServer instance;
  private TransferHttpServer server = null;
  private TransferListener listener = null;
  private Context context = null;

  private TransferServer(Context context) {
    this.context = context;
  }

  public TransferHttpServer getServer(){
    return server;
  }

  public void startServer() {
    if (!TransferUtils.isWifiConnected(context)) {
      return;
    }
    if (server == null) {
      server = new TransferHttpServer(port, context, listener);
    }
    try {
      server.start();
    } catch (IOException e) {
      e.printStackTrace();
      // A server that did not start is not kept, so getServer shows it and the next call retries.
      server.stop();
      server = null;
    }
  }

  public void stopServer() {
    if (server != null) {
      server.stop();
      server = null;
      // Clearing instance too makes the next getInstance build a fresh holder with the context
      // passed then.
      instance = null;
    }
  }

  /**
   * The first caller's context is kept for the holder's whole life.
   */
  public static TransferServer getInstance(Context context){
    if(instance == null){
      instance = new TransferServer(context);
    }
    return instance;
  }

  public static void setPort(int port) {
    TransferServer.port = port;
  }

  public static void setStoragePath(String path) {
    TransferServer.storagePath = path;
  }

  public void setListener(TransferListener listener) {
    this.listener = listener;
  }
}
