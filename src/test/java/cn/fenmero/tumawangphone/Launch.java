package cn.fenmero.tumawangphone;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app: launches BrowserActivity under Robolectric, the Android host here, and prints what
 * its window shows. Kept out of the test run; run it with mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("Window: " + activity.getTitle());
        System.out.println("Page: " + web.getLastLoadedUrl());
        System.out.println("Bridge fenmero_browser: " + web.getJavascriptInterface("fenmero_browser").getClass().getSimpleName());
        System.out.println("Links: " + web.getWebViewClient().getClass().getSimpleName());
    }
}
