/*
 * Launches TranslateActivity under Robolectric and checks the address its WebView loaded, which
 * carries the app's package name and the default locale. The WebView is found by walking the decor
 * view tree.
 */
package mobi.elrora.common.sherlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {

    @Test
    public void loadsTheTranslationPageForThePackageAndLocale() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranslateActivity.class);
        TranslateActivity activity = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();

        // The shadow records the last URL the activity asked the WebView to load.
        String url = shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals("https://translate-app.example/translate.php?pname=mobi.elrora.appbackuppro&lang="
                + Locale.getDefault(), url);
    }

    /**
     * Searches depth-first, in child order, and returns the first WebView it meets, or null when
     * the subtree has none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
