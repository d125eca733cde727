/*
 * Drives BrowserActivity end to end under Robolectric: its WebView, the fenmero_browser JavaScript
 * bridge, the link-handling client and the activities they start. setUp builds the activity and
 * takes its X5WebView, that view's shadow, the client and the bridge. A test calls a bridge method
 * or shouldOverrideUrlLoading, takes the started intent from the shadow activity, and answers it
 * with receiveResult. It then checks the javascript: callback URL that the page was given.
 * Pictures are checked by decoding the PNG data URI in the callback's src field, and downloads are
 * fetched from a loopback FileServer.
 */
package cn.fenmero.tumawangphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import cn.fenmero.hdcode.CameraActivity;
import cn.fenmero.tools.Database;
import cn.fenmero.tools.StaticClass;
import cn.fenmero.tumax5browser.X5WebView;
import fileserver.FileServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BrowserActivity activity;
    private X5WebView webView;
    private ShadowWebView web;
    private WebViewClient client;
    private FenmeroJavaScriptInterface bridge;

    @Before
    public void setUp() {
        // FileProvider keeps its roots in a static map, which outlives a test's storage folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup runs create, start and resume, so the home page is already loaded and the database
        // file created before any test body runs.
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The WebView is expected as the first child of the content frame; the cast fails if the
        // layout puts anything else there first.
        webView = (X5WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(webView);
        client = web.getWebViewClient();
        // Pages reach the bridge under this name, so a null here means the activity registered no
        // bridge under it.
        bridge = (FenmeroJavaScriptInterface) web.getJavascriptInterface("fenmero_browser");
    }

    /**
     * Each call takes one intent off the shadow's queue, so repeated calls walk through the
     * started activities and give null once it is empty.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowActivity.IntentForResult nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Delivers the result as if the started activity had finished, which reaches the activity's
     * onActivityResult with that request's code.
     */
    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    /**
     * Callbacks arrive as javascript:fenmero.name(json). The prefix and the closing parenthesis
     * are cut off and the rest is parsed, so javascript:fenmero.openAlbumCallBack({...}) yields
     * {...}. A bare null argument would not parse, so those cases compare the whole URL instead.
     */
    private JSONObject callbackArgument(String callback) throws Exception {
        String url = web.getLastLoadedUrl();
        String prefix = "javascript:fenmero." + callback + "(";
        assertTrue(url, url.startsWith(prefix));
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    /**
     * Builds a red JPEG of the given size with a 200x200 blue block in the top-left corner and the
     * given EXIF orientation tag, so pixel colours reveal how the result was turned.
     */
    private File image(int width, int height, String orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        int[] corner = new int[200 * 200];
        java.util.Arrays.fill(corner, Color.BLUE);
        bitmap.setPixels(corner, 0, 200, 0, 0, 200, 200);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tag is added after compress, because Bitmap.compress writes no orientation.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file;
    }

    private Bitmap src(JSONObject argument) {
        String src = argument.optString("src");
        assertTrue(src.startsWith("data:image/png;base64,"));
        byte[] png = Base64.decode(src.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void startOpensDatabaseAndShowsHomeWithClientAndBridge() {
        // The first page is the non-debug home address, and it equals getHomeUrl because the store
        // starts with debug off.
        assertEquals("http://wap.home-site.example", web.getLastLoadedUrl());
        assertEquals(StaticClass.getHomeUrl(), web.getLastLoadedUrl());
        assertTrue(client instanceof MyWebViewClient);
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.getDatabasePath("tuma.db").exists());
    }

    @Test
    public void initAndToastShowToasts() {
        bridge.init();
        // init shows a fixed toast text, while mToast shows whatever text it is given.
        assertEquals("调用java方法", ShadowToast.getTextOfLatestToast());
        bridge.mToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanResultComesBackToThePage() {
        bridge.scan();
        ShadowActivity.IntentForResult request = nextForResult();
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(201, request.requestCode);
        // The code mixes a non-ASCII character, double quotes and a percent sign. The quotes come
        // back backslash-escaped inside the quoted argument.
        answer(request, Activity.RESULT_OK, new Intent().putExtra("hdcode", "码\"1\"%41"));
        // The javascript: address is percent-decoded before it runs, so % goes as %25.
        assertEquals("javascript:fenmero.scanCallBack(\"码\\\"1\\\"%2541\")", web.getLastLoadedUrl());
    }

    @Test
    public void scanDebugOrderSwitchesDebugModeWithoutCallback() {
        bridge.scan();
        // A code beginning tuma_app_order: is taken as a command. Its debug field is written to
        // the store and shown in a toast, and it is not passed on to the page.
        answer(nextForResult(), Activity.RESULT_OK, new Intent().putExtra("hdcode", "tuma_app_order:{\"debug\":true}"));
        assertTrue(Database.getDebugInfo());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("true"));
        // No callback was loaded, so the last URL is still the home page from setup.
        assertEquals("http://wap.home-site.example", web.getLastLoadedUrl());
    }

    @Test
    public void albumImageIsScaledAndTurnedByItsExif() throws Exception {
        bridge.openAlbum();
        ShadowActivity.IntentForResult request = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // Orientation 6 is a quarter turn clockwise. The 1000x600 picture comes back at 300x500,
        // that is, scaled to 500x300 and then turned.
        answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(1000, 600, "6"))));
        Bitmap result = src(callbackArgument("openAlbumCallBack"));
        assertEquals(300, result.getWidth());
        assertEquals(500, result.getHeight());
        // The blue top-left corner, turned a quarter clockwise, stands at the top right.
        assertTrue(Color.blue(result.getPixel(280, 20)) > 200 && Color.red(result.getPixel(280, 20)) < 50);
        // After a clockwise quarter turn, the top-left of the result comes from the original
        // bottom-left, which is red.
        assertTrue(Color.red(result.getPixel(20, 20)) > 200);
    }

    @Test
    public void unreadableAlbumPickGivesNull() throws Exception {
        bridge.openAlbum();
        // A file that does not exist and a file that is not an image both give a null callback
        // argument.
        answer(nextForResult(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "gone.png"))));
        assertEquals("javascript:fenmero.openAlbumCallBack(null)", web.getLastLoadedUrl());
        // Reloads the home page, so the second check cannot pass on the URL left by the first.
        webView.loadUrl(StaticClass.getHomeUrl());
        bridge.openAlbum();
        answer(nextForResult(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder.newFile("notes.txt"))));
        assertEquals("javascript:fenmero.openAlbumCallBack(null)", web.getLastLoadedUrl());
    }

    @Test
    public void theOtherBridgesPassAScannedCodesPercentSignsAndOpenTheCamera() {
        Intent code = new Intent().putExtra("hdcode", "%41");
        // The two other bridge classes are built on the same WebView, and their onActivityResult
        // is called directly with code 201, without any started activity.
        FenmeroJavaScriptInterface2 bridge2 = new FenmeroJavaScriptInterface2(activity, webView);
        bridge2.onActivityResult(201, Activity.RESULT_OK, code);
        assertEquals("javascript:fenmero.scanCallBack(\"%2541\")", web.getLastLoadedUrl());
        webView.loadUrl(StaticClass.getHomeUrl());
        new FenmeroJavaScriptInterface3(activity, webView).onActivityResult(201, Activity.RESULT_OK, code);
        assertEquals("javascript:fenmero.scanCallBack(\"%2541\")", web.getLastLoadedUrl());

        // Their camera output also goes through the same FileProvider authority.
        bridge2.openImageCamera();
        Uri output = nextForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.fenmero.tumabrowser.fileprovider", output.getAuthority());
    }

    @Test
    public void cameraPhotoComesBackThroughTheFileProvider() throws Exception {
        bridge.openImageCamera();
        ShadowActivity.IntentForResult request = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a content: URI from the FileProvider, not a file: URI.
        assertEquals("content", output.getScheme());
        assertEquals("cn.fenmero.tumabrowser.fileprovider", output.getAuthority());
        // The bridge reads the photo from tumaBrowser.png in the external storage root, not from
        // the result intent. The test copies a picture there itself and answers with no data.
        File photo = new File(Environment.getExternalStorageDirectory(), "tumaBrowser.png");
        Files.copy(image(400, 200, "1").toPath(), photo.toPath());
        answer(request, Activity.RESULT_OK, null);
        Bitmap result = src(callbackArgument("openImageCameraCallBack"));
        // A 400x200 picture with orientation 1 comes back neither scaled nor turned.
        assertEquals(400, result.getWidth());
        assertEquals(200, result.getHeight());
    }

    @Test
    public void openSettingLoadsTheSettingsPageAsset() throws Exception {
        bridge.openSetting();
        assertEquals("file:///android_asset/TumaBrowser/setting.html", web.getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("TumaBrowser/setting.html")) {
            String html = new String(page.readAllBytes(), "UTF-8");
            assertTrue(html.contains("fenmero://setValue") && html.contains("fenmero://getValue"));
        }
    }

    @Test
    public void loginResultLoadsHomeOrClosesTheWindow() {
        webView.loadUrl("http://wap.home-site.example/login");
        // Nothing in the app starts the login window, so its result is delivered directly.
        activity.onActivityResult(204, Activity.RESULT_OK, new Intent().putExtra("login", true));
        // A successful login clears the history, so Back cannot reach the login page, and then
        // loads home; a cancelled one finishes the activity.
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(StaticClass.getHomeUrl(), web.getLastLoadedUrl());
        activity.onActivityResult(204, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telDialsAlipaysGoesToThePaymentAppHttpLoadsInPlace() {
        // true means the client handled the link itself and the WebView must not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        String pay = "alipays://platformapi/startapp?appId=20000067";
        assertTrue(client.shouldOverrideUrlLoading(webView, pay));
        Intent payment = nextStarted();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertEquals(pay, payment.getDataString());
        // Exactly one intent was started for the payment link.
        assertNull(nextStarted());
        // Without a payment app the link does nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on, no app can take the payment scheme; the client still returns
        // true and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, pay));
        shadowOf(activity.getApplication()).checkActivities(false);

        // Ordinary web addresses return false, so the WebView loads them itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://wap.home-site.example/item"));
        assertNull(nextStarted());
    }

    @Test
    public void interceptAndAddwebOpenTheAddressInWebViewActivity() {
        // intercept: opens the rest of the link in WebViewActivity with title_isShow "false". A
        // plain link carrying addweb=true opens it there with "true".
        assertTrue(client.shouldOverrideUrlLoading(webView, "intercept:http://shop.example/wap/?addweb=true&token=1"));
        Intent hidden = nextStarted();
        assertEquals(WebViewActivity.class.getName(), hidden.getComponent().getClassName());
        assertEquals("http://shop.example/wap/", hidden.getStringExtra("url"));
        assertEquals("false", hidden.getStringExtra("title_isShow"));

        // The address is cut just before the separator in front of addweb, which drops every
        // parameter after it. So ?token=1&addweb=true&t=2 keeps ?token=1, ?token=1&t=2&addweb=true
        // keeps ?token=1&t=2, and ?addweb=true&token=1 keeps nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://shop.example/wap/?token=1&addweb=true&t=2"));
        Intent shown = nextStarted();
        assertEquals("http://shop.example/wap/?token=1", shown.getStringExtra("url"));
        assertEquals("true", shown.getStringExtra("title_isShow"));
        client.shouldOverrideUrlLoading(webView, "http://shop.example/wap/?token=1&t=2&addweb=true");
        assertEquals("http://shop.example/wap/?token=1&t=2", nextStarted().getStringExtra("url"));

        // title_isShow is read as a string and decides whether the title view is shown or gone.
        WebViewActivity window = Robolectric.buildActivity(WebViewActivity.class, hidden).setup().get();
        assertEquals(View.GONE, window.findViewById(R.id.title).getVisibility());
        window = Robolectric.buildActivity(WebViewActivity.class, shown).setup().get();
        assertEquals(View.VISIBLE, window.findViewById(R.id.title).getVisibility());
    }

    /**
     * Runs the pending main-looper work, where the download result is posted, and then skips
     * started intents until an ACTION_VIEW one. null means no install was started.
     */
    private Intent startedInstall() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) return started;
        }
        return null;
    }

    @Test
    public void downloadApkSavesTheFileAndStartsItsInstall() throws Exception {
        File site = folder.newFolder("site");
        // Only byte equality is checked, so a few arbitrary bytes serve as the package.
        byte[] apk = {'P', 'K', 3, 4, 1, 2};
        Files.write(new File(site, "app.apk").toPath(), apk);
        FileServer server = new FileServer(site.toPath());
        // The download runs at once on this thread; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // The download_apk parameter names the file to fetch. The server answers 404 for
            // missing.apk, so no install starts.
            assertTrue(client.shouldOverrideUrlLoading(webView, "http://wap.home-site.example/?download_apk=" + server.url() + "/missing.apk"));
            assertNull(startedInstall());

            assertTrue(client.shouldOverrideUrlLoading(webView, "http://wap.home-site.example/?download_apk=" + server.url() + "/app.apk"));
            Intent install = startedInstall();
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
            assertEquals("cn.fenmero.tumabrowser.fileprovider", install.getData().getAuthority());
            // The file is saved as tumawang_app/图码网.apk under external storage. The install intent
            // points at it through the FileProvider with the package-archive type, so reading that
            // content URI gives the same bytes.
            File saved = new File(Environment.getExternalStorageDirectory(), "tumawang_app/图码网.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
                assertArrayEquals(apk, in.readAllBytes());
            }
        } finally {
            // Restores the normal executor and frees the server's port even when a check fails.
            ShadowPausedAsyncTask.reset();
            server.stop();
        }
    }

    /** Follows link from the page at pageUrl, which the shadow WebView otherwise takes from the last javascript: call. */
    private void follow(String pageUrl, String link) {
        // Pushing the page puts it on top of the history, which the client reads as the current
        // page when it decides whether to allow the link.
        web.pushEntryToHistory(pageUrl);
        client.shouldOverrideUrlLoading(webView, link);
    }

    @Test
    public void setValueThenGetValueAMissingKeyAndAFailedSet() {
        // The value travels URL-encoded and is stored decoded. The settings asset and home-site
        // pages are both allowed to use the store.
        follow(StaticClass.getSettingUrl(), "fenmero://setValue?key=city&value=" + Uri.encode("北京"));
        assertEquals("javascript:fenmero.setValueCallBack('success')", web.getLastLoadedUrl());
        follow(StaticClass.getHomeUrl() + "/user", "fenmero://getValue?key=city");
        assertEquals("javascript:fenmero.getValueCallBack(\"北京\")", web.getLastLoadedUrl());
        follow(StaticClass.getHomeUrl(), "fenmero://getValue?key=none");
        // A missing key reaches the page as the quoted string "null", unlike the album's bare
        // null.
        assertEquals("javascript:fenmero.getValueCallBack(\"null\")", web.getLastLoadedUrl());
        // Without a key the set fails. success and fail are sent in single quotes.
        follow(StaticClass.getHomeUrl(), "fenmero://setValue?value=1");
        assertEquals("javascript:fenmero.setValueCallBack('fail')", web.getLastLoadedUrl());

        // A page of another site neither writes nor reads the values.
        follow("http://shop.example/", "fenmero://setValue?key=city&value=1");
        // The last URL is still a fail callback and the stored value is unchanged, so neither
        // request from the other site changed anything.
        follow("http://shop.example/", "fenmero://getValue?key=city");
        assertEquals("javascript:fenmero.setValueCallBack('fail')", web.getLastLoadedUrl());
        assertEquals("北京", Database.getValue("city"));
    }

    @Test
    public void fenmeroLinksOpenTheScannerTheAlbumAndTheVideoPicker() throws Exception {
        client.shouldOverrideUrlLoading(webView, "fenmero://scan");
        ShadowActivity.IntentForResult scan = nextForResult();
        assertEquals(CameraActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Links use codes 301, 302 and 305, apart from the bridge's 201, yet they end in the same
        // callbacks.
        assertEquals(301, scan.requestCode);
        answer(scan, Activity.RESULT_OK, new Intent().putExtra("hdcode", "abc"));
        assertEquals("javascript:fenmero.scanCallBack(\"abc\")", web.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "fenmero://album");
        ShadowActivity.IntentForResult album = nextForResult();
        assertEquals(302, album.requestCode);
        assertEquals("image/*", album.intent.getType());
        // Orientation 3 is a half turn. The result is 500 wide and the blue block, scaled to
        // 100x100, moves to the bottom right, so (480, 280) is not red.
        answer(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(1000, 600, "3"))));
        Bitmap picked = src(callbackArgument("openAlbumCallBack"));
        assertEquals(500, picked.getWidth());
        assertTrue(Color.red(picked.getPixel(480, 280)) < 50);

        client.shouldOverrideUrlLoading(webView, "fenmero://videoAlbum");
        ShadowActivity.IntentForResult video = nextForResult();
        assertEquals(305, video.requestCode);
        Intent picker = video.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
    }
}
