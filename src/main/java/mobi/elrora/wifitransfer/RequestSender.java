/*
 * Sends one form-encoded POST to a fixed URL and returns the response body as text, or the string
 * "error" when the status is not 200 or an I/O error occurs; callers test for that string. Each
 * call uses a fresh client with a 2-second socket timeout and closes it afterwards.
 */
package mobi.elrora.wifitransfer;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RequestSender {

  private String url;

  /**
   * The context is accepted but not kept.
   */
  public RequestSender(Context context, String url) {
    this.url = url;
  }

  public String sendPost(List<NameValuePair> request) {
    String ret = "error";
    HttpClientWrapper client = HttpClientWrapper.create(buildUserAgent());
    HttpPost post = new HttpPost(this.url);
    HttpParams params = client.getParams();
    HttpConnectionParams.setSoTimeout(params, 2000);
    try {
      // A null list sends the POST with no body, as the host_name probe does.
      if (request != null) {
        post.setEntity(new UrlEncodedFormEntity(request, "utf-8"));
      }
      HttpResponse response = client.execute(post);
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        ret = EntityUtils.toString(response.getEntity(), "utf-8");
      }
    } catch (UnsupportedEncodingException e) {
    } catch (ClientProtocolException e) {
    } catch (IOException e) {
    } finally {
      // Release connection safe
      if (client != null) {
        client.close();
      }
    }
    return ret;
  }

  /**
   * Builds a mobile-browser style user agent from the Android release, default locale, device
   * model and SDK number, for example "Android 8.1.0; en_US; " followed by the model.
   */
  public static String buildUserAgent() {
    StringBuilder sb = new StringBuilder();
    sb.append("Mozilla/5.0 (Linux; U; Android ");
    sb.append(android.os.Build.VERSION.RELEASE);

    Locale locale = Locale.getDefault();
    sb.append("; ");
    sb.append(locale.toString());

    sb.append("; ");

    sb.append(android.os.Build.MODEL);
    sb.append(" Build/");
    sb.append(android.os.Build.VERSION.SDK);

    sb.append(") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
    return sb.toString();
  }
}
