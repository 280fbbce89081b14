/*
 * Holds one DefaultHttpClient with its user agent set, and remembers the last request run so
 * another thread can abort it.
 */
package mobi.elrora.wifitransfer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HttpClient with a user agent; cancel aborts the request being executed, close releases the
 * connections.
 */
public class HttpClientWrapper {

  private DefaultHttpClient client;
  /**
   * Volatile, so a cancel on another thread sees the request that execute stored.
   */
  private volatile HttpPost request;

  private HttpClientWrapper(DefaultHttpClient client) {
    this.client = client;
  }

  public static HttpClientWrapper create(String userAgent) {
    DefaultHttpClient client = new DefaultHttpClient();
    HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
    return new HttpClientWrapper(client);
  }

  public HttpParams getParams() {
    return client.getParams();
  }

  public HttpResponse execute(HttpPost post) throws IOException {
    // Stored before the blocking call, so a cancel made during that call finds it.
    request = post;
    return client.execute(post);
  }

  public void cancel() {
    HttpPost post = request;
    if (post != null) {
      post.abort();
    }
  }

  public void close() {
    // Shuts down the connection manager and, with it, the client's connections.
    client.getConnectionManager().shutdown();
  }
}
