/*
 * Checks WebViewActivity as a second browser window. It loads the url extra into an X5WebView
 * inside the contentPanel frame, shows or hides its title from title_isShow, and wires
 * MyWebViewClient2 and the fenmero_browser bridge. The single test then covers the site rule on
 * setValue, both scan paths with their request codes, the intercept: link, and the Back key
 * against the back button.
 */
package cn.fenmero.tumawangphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import cn.fenmero.tools.Database;
import cn.fenmero.tumax5browser.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void windowShowsThePageWithBridgeAndLinksAndItsBackButtonClosesIt() {
        // No BrowserActivity runs here, so the database is opened at the app's path before the
        // window reads or writes values.
        Database.initSqlite(RuntimeEnvironment.getApplication().getDatabasePath("tuma.db").getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://shop.example/wap/").putExtra("title_isShow", "true");
        // title_isShow is passed as the string "true", matching what the main client puts in the
        // intent.
        WebViewActivity window = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, window.findViewById(R.id.title).getVisibility());
        X5WebView webView = (X5WebView) ((FrameLayout) window.findViewById(R.id.contentPanel)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        assertEquals("http://shop.example/wap/", web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        assertTrue(client instanceof MyWebViewClient2);
        FenmeroJavaScriptInterface bridge = (FenmeroJavaScriptInterface) web.getJavascriptInterface("fenmero_browser");

        // The current page is on shop.example, so setValue is refused and nothing is loaded. Once
        // a home-site page is on top of the history, the same link succeeds.
        client.shouldOverrideUrlLoading(webView, "fenmero://setValue?key=k&value=v");
        assertEquals("http://shop.example/wap/", web.getLastLoadedUrl());
        web.pushEntryToHistory("http://wap.home-site.example/wap/");
        client.shouldOverrideUrlLoading(webView, "fenmero://setValue?key=k&value=v");
        assertEquals("javascript:fenmero.setValueCallBack('success')", web.getLastLoadedUrl());

        ShadowActivity shadow = shadowOf(window);
        // The link scan uses 301 and the bridge scan 201, yet both results come back through this
        // window as scanCallBack.
        client.shouldOverrideUrlLoading(webView, "fenmero://scan");
        ShadowActivity.IntentForResult byLink = shadow.getNextStartedActivityForResult();
        assertEquals(301, byLink.requestCode);
        shadow.receiveResult(byLink.intent, Activity.RESULT_OK, new Intent().putExtra("hdcode", "link"));
        assertEquals("javascript:fenmero.scanCallBack(\"link\")", web.getLastLoadedUrl());
        bridge.scan();
        ShadowActivity.IntentForResult byBridge = shadow.getNextStartedActivityForResult();
        assertEquals(201, byBridge.requestCode);
        shadow.receiveResult(byBridge.intent, Activity.RESULT_OK, new Intent().putExtra("hdcode", "bridge"));
        assertEquals("javascript:fenmero.scanCallBack(\"bridge\")", web.getLastLoadedUrl());

        // intercept: here also opens a further WebViewActivity, with the title hidden and the
        // address cut before addweb.
        client.shouldOverrideUrlLoading(webView, "intercept:http://shop.example/cart?addweb=true");
        Intent opened = shadow.getNextStartedActivity();
        assertEquals("http://shop.example/cart", opened.getStringExtra("url"));
        assertEquals("false", opened.getStringExtra("title_isShow"));

        // The Back key goes back in the page's history; the back button closes the window.
        web.pushEntryToHistory("http://wap.home-site.example/wap/item");
        // With a page to go back to, the Back key moves the page back once and leaves the window
        // open. The back button in the layout finishes the window regardless.
        window.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(window.isFinishing());
        window.findViewById(R.id.back).performClick();
        assertTrue(window.isFinishing());
    }
}
