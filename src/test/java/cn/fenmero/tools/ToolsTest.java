/*
 * Exercises the cn.fenmero.tools helpers and StatusBar under Robolectric with native graphics, so
 * bitmaps hold real pixels. It covers AES round trips and key age, the URLs chosen by debug mode,
 * the SQLite key-value store, bitmap conversions to Base64, streams and files, and status bar
 * window flags. Each test gets a new temporary folder, and setUp creates the database inside it
 * first, so every test starts on an empty store that initSqlite has just reported as new.
 */
package cn.fenmero.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import cn.fenmero.tumawangphone.BrowserActivity;
import cn.fenmero.tumawangphone.StatusBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    /**
     * A new folder for each test; the database path lives inside it, so no stored value carries
     * over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String path;

    @Before
    public void setUp() {
        // The databases/ subfolder does not exist yet, so initSqlite is expected to report
        // DB_NOT_EXIST and create the file.
        path = new File(folder.getRoot(), "databases/tuma.db").getPath();
        assertEquals(Database.DatabaseInit.DB_NOT_EXIST, Database.initSqlite(path));
    }

    @Test
    public void aesRoundTripsAndAKeyIsGoodForFiveSeconds() throws Exception {
        String cipher = Aes.encrypt("图码 key");
        assertNotEquals("图码 key", cipher);
        assertEquals("图码 key", Aes.decrypt(cipher));

        // A freshly made key passes. A key made by encrypting the hex of a time 6000 ms in the
        // past fails, which is beyond the five seconds in the test name.
        assertTrue(StaticClass.checkKey(StaticClass.getKey()));
        assertFalse(StaticClass.checkKey(Aes.encrypt(Long.toHexString(System.currentTimeMillis() - 6000))));
    }

    @Test
    public void urlsFollowDebugMode() {
        // The fresh store has debug mode off, so the home and member URLs are remote and the
        // setting, login and register pages are bundled assets.
        assertEquals("http://wap.home-site.example", StaticClass.getHomeUrl());
        assertEquals("file:///android_asset/TumaBrowser/setting.html", StaticClass.getSettingUrl());
        assertEquals("file:///android_asset/TumaBrowser/login.html", StaticClass.getLoginUrl());
        assertEquals("file:///android_asset/TumaBrowser/register.html", StaticClass.getRegisterUrl());
        assertEquals("http://www.member-server.example:10004", StaticClass.getTumaMemberServerUrl());

        // addDebugInfo stores the flag, and isApkInDebug and the URL getters read it back. The
        // home URL changes and the settings page moves from the asset to an http address.
        assertTrue(Database.addDebugInfo(true));
        assertTrue(StaticClass.isApkInDebug());
        assertNotEquals("http://wap.home-site.example", StaticClass.getHomeUrl());
        assertTrue(StaticClass.getSettingUrl().startsWith("http://"));
        // Turns debug mode off again, and isApkInDebug follows at once.
        assertTrue(Database.addDebugInfo(false));
        assertFalse(StaticClass.isApkInDebug());
    }

    @Test
    public void databaseKeepsValuesAndKnowsAnExistingFile() {
        // setUp already created the file, so a second init on the same path reports DB_EXIST.
        assertEquals(Database.DatabaseInit.DB_EXIST, Database.initSqlite(path));
        assertTrue(Database.setValue("city", "上海"));
        // Setting an existing key succeeds again, and getValue returns the later value.
        assertTrue(Database.setValue("city", "北京"));
        assertEquals("北京", Database.getValue("city"));
        // An absent key gives null rather than an empty string.
        assertNull(Database.getValue("none"));
    }

    @Test
    public void base64BitmapUtilEncodesDecodesCompressesAndRecycles() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // A null bitmap yields null instead of throwing.
        assertNull(Base64BitmapUtil.bitmapToBase64(null));
        String uri = Base64BitmapUtil.bitmapToBase64(bitmap);
        assertTrue(uri.startsWith("data:image/png;base64,"));
        // base64ToBitmap takes only the payload, so the data-URI prefix up to the comma is cut off
        // first. The decoded 30x20 image keeps its green pixels.
        Bitmap back = Base64BitmapUtil.base64ToBitmap(uri.substring(uri.indexOf(',') + 1));
        assertEquals(30, back.getWidth());
        assertEquals(Color.GREEN, back.getPixel(5, 5));
        assertEquals(20, BitmapFactory.decodeStream(Base64BitmapUtil.bitmapToIS(bitmap)).getHeight());

        // compressImage writes into the external storage root and recycles the bitmap it was
        // given, so bitmap must not be drawn after this call.
        File file = Base64BitmapUtil.compressImage(bitmap);
        assertEquals(Environment.getExternalStorageDirectory(), file.getParentFile());
        assertEquals(30, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(bitmap.isRecycled());
        // A null second argument is accepted, and back is still recycled.
        Base64BitmapUtil.recycleBitmap(back, null);
        assertTrue(back.isRecycled());

        // Points external storage at a folder that is never created, so compressImage cannot write
        // there and returns null.
        ShadowEnvironment.setExternalStorageDirectory(new File(folder.getRoot(), "unmounted").toPath());
        assertNull(Base64BitmapUtil.compressImage(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void statusBarSetsColourHidesShowsAndTextColour() {
        Activity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        StatusBar bar = new StatusBar(activity);
        // setColor takes a colour resource id and resolves it through the activity's resources
        // before it becomes the status bar colour.
        bar.setColor(android.R.color.holo_red_dark);
        assertEquals(activity.getResources().getColor(android.R.color.holo_red_dark), activity.getWindow().getStatusBarColor());
        // hide sets FLAG_FULLSCREEN on the window attributes, and show clears it.
        bar.hide();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        bar.show();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = activity.getWindow().getDecorView();
        // false asks for dark text, which sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. true leaves
        // exactly the layout-fullscreen and layout-stable flags, so the light flag is gone and
        // those two remain.
        bar.setTextColor(false);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        bar.setTextColor(true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
    }
}
