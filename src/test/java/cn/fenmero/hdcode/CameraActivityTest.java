package cn.fenmero.hdcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.scan.decode.CodeDrawer;
import app.scan.decode.MatrixDecoder;
import app.scan.decode.PlanStore;
import cn.fenmero.tumawangphone.BrowserActivity;
import fileserver.FileServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    static final String TEXT = "相机扫码 OK!";
    static final long KEY = 5;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        PlanStore.cachedKey = -1;
        PlanStore.cachedPlan = null;
        PlanStore.fetching = false;
    }

    /** A preview frame in NV21 of a code drawn 10 pixels a cell in the middle of the picture. */
    static byte[] frame(int width, int height) {
        int[][] cells = CodeDrawer.draw(TEXT, KEY, CodeDrawer.plan(), 40, 0, CodeDrawer.WHITE, CodeDrawer.BLACK, 0);
        int[] argb = CodeDrawer.render(cells, 10, (width - 400) / 2 & ~1, (height - 400) / 2 & ~1, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int r = pixel >> 16 & 255, g = pixel >> 8 & 255, b = pixel & 255;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y >> 1) * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    static Camera showFrame(CameraActivity scanner) {
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
        return camera;
    }

    @Test
    public void aPreviewFrameOfACodeEndsTheScannerWithItsText() {
        Robolectric.buildActivity(BrowserActivity.class).setup();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity scanner = controller.get();
        SQLiteDatabase rules = SQLiteDatabase.openDatabase(scanner.getDatabasePath("rules.db").getPath(), null, 0);
        ContentValues plan = new ContentValues();
        plan.put("planNum", KEY);
        plan.put("data", CodeDrawer.plan());
        rules.insert("rules", null, plan);
        rules.close();

        Camera camera = showFrame(scanner);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(TEXT, shadowOf(scanner).getResultIntent().getStringExtra("hdcode"));
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void theBridgeScanGetsTheTextFromTheScannerWithThePlanFromTheServer() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0));
        ReflectionHelpers.callInstanceMethod(web.getJavascriptInterface("fenmero_browser"), "scan");
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();

        File plans = folder.newFolder("plans");
        Files.write(new File(plans, "" + KEY).toPath(), CodeDrawer.plan());
        FileServer server = new FileServer(folder.getRoot().toPath());
        try {
            CameraActivity scanner = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
            MatrixDecoder decoder = ReflectionHelpers.getField(scanner, "decoder");
            assertEquals("http://www.member-server.example:10004", decoder.buffer.cache.serverUrl);
            decoder.buffer.cache.serverUrl = server.url();
            showFrame(scanner);
            shadowOf(browser).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        } finally {
            server.stop();
        }
        assertEquals("javascript:fenmero.scanCallBack(\"" + TEXT + "\")", web.getLastLoadedUrl());
    }
}
