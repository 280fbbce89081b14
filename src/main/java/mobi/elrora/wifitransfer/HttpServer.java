/*
 * Wraps NanoHTTPD so that subclasses answer requests by overriding serve(Request), which receives
 * the URI and the POST form fields. Before each request reaches serve, hostName is set to the
 * sender's address, and this one field is shared by all requests. Streamed responses report each
 * chunk that is read to a listener kept in a static field, so one listener covers every server
 * instance.
 */
package mobi.elrora.wifitransfer;

import android.content.Context;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Small web server: NanoHTTPD does the HTTP work and hands each request, with its POST form fields,
 * to serve(Request). A null answer is sent as an empty 200 response.
 */
public class HttpServer {

  /**
   * Static, and read again on each read call, so setting it also affects streams already in
   * flight.
   */
  private static ProgressListener progressListener;

  /**
   * Address of the peer that sent the request being served.
   */
  protected String hostName;

  private NanoHTTPD server;

  public interface ProgressListener {
    /**
     * Bytes of a streamed response sent since the last call.
     */
    public void onProgress(long bytes);
  }

  public static class Request {
    private String uri;
    private Map<String, String> params;

    Request(String uri, Map<String, String> params) {
      this.uri = uri;
      this.params = params;
    }

    public Map<String, String> getParams() {
      return params;
    }

    public String getUri() {
      return uri;
    }
  }

  public static class Response {

    public enum Status {
      OK
    }

    private NanoHTTPD.Response response;

    public Response(String text) {
      response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
          NanoHTTPD.MIME_PLAINTEXT, text);
    }

    /**
     * Streams the data, which is closed once sent.
     */
    public Response(Status status, String mimeType, InputStream data) {
      // Status names must match NanoHTTPD's constants because valueOf maps by name; OK is the only
      // one.
      response = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.valueOf(status.name()),
          mimeType, new FilterInputStream(data) {
            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
              int read = super.read(buffer, offset, count);
              // Read once into a local, so a listener cleared between the check and the call is
              // never used as null.
              ProgressListener listener = progressListener;
              // Only positive counts are reported, so the -1 at the end of the stream is skipped.
              if (read > 0 && listener != null) {
                listener.onProgress(read);
              }
              return read;
            }
          });
    }
  }

  public HttpServer(int port, Context context) {
    server = new NanoHTTPD(port) {
      @Override
      public NanoHTTPD.Response serve(IHTTPSession session) {
        // Set before the base class parses the body and calls the five-argument serve below.
        hostName = session.getRemoteIpAddress();
        return super.serve(session);
      }

      @Override
      public NanoHTTPD.Response serve(String uri, Method method, Map<String, String> headers,
          Map<String, String> params, Map<String, String> files) {
        HttpServer.Response response = HttpServer.this.serve(new Request(uri, params));
        return response == null ? newFixedLengthResponse("") : response.response;
      }
    };
  }

  public void start() throws IOException {
    // Starting a running server again would bind its port a second time and break the first socket.
    if (!server.isAlive()) {
      server.start();
    }
  }

  public void stop() {
    server.stop();
  }

  public Response serve(Request request) {
    // Default answer for every request; subclasses replace it.
    return new Response("ok");
  }

  public static void setProgressListener(ProgressListener listener) {
    progressListener = listener;
  }
}
