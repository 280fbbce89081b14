/*
 * Shows a full-screen WebView that loads a remote page, passing this app's package name and the
 * device locale as query parameters. Links open inside the same view, page load progress drives
 * the window progress bar, and the action bar's up arrow closes the screen.
 */
package mobi.elrora.common.sherlock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class TranslateActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loading the URL here and returning true keeps each followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient (new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Scale 0..100 page progress to the window progress range 0..PROGRESS_END (10000)
                setSupportProgress(newProgress * Window.PROGRESS_END / 100);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {

             }

        });
        webView.addJavascriptInterface(new Object() {

        }, "android");

        // Locale.toString gives values such as en_US, so the lang parameter carries both language
        // and country.
        webView.loadUrl("https://translate-app.example/translate.php?pname=" + getPackageName() + "&lang=" + Locale.getDefault());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // After finish the switch simply ends, so the returned value still comes from the
            // superclass call below.
            case android.R.id.home: {
                finish();
            }

        }

        return super.onOptionsItemSelected(item);
    }
}
