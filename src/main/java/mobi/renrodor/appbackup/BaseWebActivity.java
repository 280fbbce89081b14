/*
 * Provides an abstract activity that hosts one WebView with a progress bar. onCreate inflates
 * base_web_activity, and initViews finds both views and then configures the WebView through
 * setupWebView. Subclasses call loadUrl and may override onUrlOverride to take over navigations,
 * which MyWebViewClient routes to them. MyWebChromeClient drives the progress bar. The back key
 * walks the page history only when backEnabled is set, and onDestroy detaches and destroys the
 * WebView before the activity itself is destroyed.
 */
package mobi.renrodor.appbackup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import mobi.elrora.appbackuppro.R;

public abstract class BaseWebActivity extends AppCompatActivity {

    /**
     * Defaults to false, so Back finishes the activity unless a subclass turns history navigation
     * on.
     */
    protected boolean backEnabled;

    protected ProgressBar progressBar;
    protected WebView webView;

    /**
     * Needs initViews to have run first, because webView is null until then.
     */
    protected void loadUrl(String url){
        Log.i("MZTest", "PayInWebActivity: url="+ url);
        webView.loadUrl(url);

    }

    protected void initViews() {
        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // setupWebView reads the webView field, so it must run after the findViewById above.
        setupWebView();
        webView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }


    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    protected void setupWebView() {
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        // Exposes this activity to page scripts as "native"; a subclass's @JavascriptInterface
        // methods become callable as window.native.
        webView.addJavascriptInterface(this, "native");

        webView.setWebChromeClient(new MyWebChromeClient());

        // Every non-empty URL load is offered to onUrlOverride before the WebView's default
        // handling.
        webView.setWebViewClient(new MyWebViewClient(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.loadDataWithBaseURL("", "", "", "", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled is static, so this turns remote debugging off for
            // every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_web_activity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The WebView is removed from its parent before destroy. Any failure, such as a null
        // webView or parent, is caught so that super.onDestroy still runs.
        try {
            webView.stopLoading();

            ((ViewGroup)webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();

        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Hook for subclasses: return true to consume the navigation, or false to let the WebView load
     * the URL.
     */
    protected boolean onUrlOverride(WebView view, String url) {
        return false;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("MZTest", "shouldOverrideUrlLoading1 url=" + url);
            // Empty URLs skip the subclass hook entirely.
            if(TextUtils.isEmpty(url)){
                return super.shouldOverrideUrlLoading(view, url);
            }
            if (onUrlOverride(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        private MyWebViewClient(Context context) {}
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A value of 100 hides the bar; any other value shows it at that level, e.g. 40 leaves
            // it 40% filled.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page only if backEnabled is set and the WebView has history;
        // otherwise the key gets default handling.
        if (backEnabled)
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        return super.onKeyDown(keyCode, event);
    }
}
