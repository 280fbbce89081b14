/*
 * Fetches ad settings from a remote server on a one-off background thread and saves the response
 * body through AdsPreference, replacing what was stored. The request carries a source token, the
 * package name and the number of days since install, which comes from AdsPreference. Failures are
 * only logged, so callers learn nothing of the outcome, and the stored settings stay as they were.
 */
package mobi.renrodor.advertise;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.renrodor.advertise.util.AdLog;
import mobi.renrodor.advertise.util.AdUtils;
import mobi.renrodor.advertise.common.ads.AdsPreference;

/**
 * Fetches ad config in the background and stores it in place of the current one.
 */
public class ServerDataRetriever {

    private static String TAG = ServerDataRetriever.class.getSimpleName();

    private static String SERVER_URL = "https://www.ads-server.example/api/ads/";

    /**
     * Captured by the background runnable, so it must stay usable until the request ends.
     */
    private Context context;

    public ServerDataRetriever(Context context) {
        this.context = context;
    }

    public void getServerDb() {
        AdLog.log(TAG, "~~~~~~~~~~~~~getServerDb~~~~~~~~~~~~~");

        // A new single-thread executor is made on each call, so the request never runs on the
        // caller's thread; it is shut down, so its thread ends once the request is done.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(SERVER_URL);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Zero means no connect timeout, so an unreachable host can block this thread
                    // indefinitely.
                    httpURLConnection.setConnectTimeout(0);
                    httpURLConnection.setRequestMethod("GET");

                    // A form-style body whose values are joined as they are, without URL encoding.
                    String body = "sign_client=" + AdUtils.getSourceToken() + "&pkg_name=" + context.getPackageName() + "&installed_days=" + getInstalledDays(context);
                    AdLog.log(TAG, "~~~~~~~~~~~~~body:" + body);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.setRequestProperty("Content-length", "" + body.length());
                    httpURLConnection.setDoOutput(true);
                    // setDoOutput above must come before this call, because getOutputStream opens
                    // the connection.
                    httpURLConnection.getOutputStream().write(body.getBytes());

                    // getResponseCode waits for the server's reply; it is called here for the log
                    // and again for the check below.
                    AdLog.log(TAG, "~~~~~~~~~~~~~getServerDb  result.code:" + httpURLConnection.getResponseCode() + "，getResponseMessage：" + httpURLConnection.getResponseMessage());
                    // Any non-200 response leaves the stored config unchanged.
                    if (HttpURLConnection.HTTP_OK == httpURLConnection.getResponseCode()) {
                        // The whole body is read into one string before it is stored.
                        String result = AdUtils.readStream(httpURLConnection.getInputStream());
                        AdLog.log(TAG, "~~~~~~~~~~~~~getServerDb SUCCESS.result:" + result);
                        handleServerData(result);
                    }
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                    AdLog.log(TAG, "~~~~~~~~~~~~~exception:" + e);
                }
            }
        };
        pool.execute(runnable);
        pool.shutdown();
    }

    private int getInstalledDays(Context context) {
        // If the clock is set back before the install time, elapsed is negative and the division
        // truncates toward zero; for example, -25 hours gives -1 + 1 = 0.
        long elapsedMillis = System.currentTimeMillis() - AdsPreference.getInstance(context).getInstalledTimestamp();
        AdLog.log(TAG, "~~~~~~~~~~~~~elapsedMillis~~~~~~~~~~~~~" + elapsedMillis);
        // Integer division floors the elapsed time, and the +1 makes the first day count as 1.
        // Example: 36 hours gives 1 + 1 = 2.
        return (int) (elapsedMillis / (1000 * 60 * 60 * 24)) + 1;
    }

    private void handleServerData(String result) {
        AdLog.log(TAG,"~~~~~~~~~handleServerData result: " + result);
        // Stores the raw body as it is, with no parsing or check here.
        AdsPreference.getInstance(context).setAds(result);
    }

}
