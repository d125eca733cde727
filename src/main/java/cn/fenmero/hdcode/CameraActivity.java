package cn.fenmero.hdcode;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.scan.decode.MatrixDecoder;
import cn.fenmero.tools.StaticClass;

import java.io.File;
import java.io.IOException;

/**
 * 扫码页：把后置相机的预览帧交给MatrixDecoder，读到的文字以"hdcode"返回
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraActivity";
    private Camera camera;
    private SurfaceHolder holder;
    private MatrixDecoder decoder;
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);

        File rules = getDatabasePath("rules.db");
        rules.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(rules, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS rules(planNum INTEGER, data BLOB, time TEXT)");
        database.close();
        decoder = new MatrixDecoder();
        decoder.buffer.cache.dbPath = rules.getPath();
        decoder.buffer.cache.serverUrl = StaticClass.getTumaMemberServerUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
        if (holder != null) {
            surfaceCreated(holder);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "surfaceCreated: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        String text = decoder.decode(toArgb(data, width, height), width, height, false);
        if (text != null && !isFinishing()) {
            setResult(RESULT_OK, new Intent().putExtra("hdcode", text));
            finish();
        }
    }

    /**
     * NV21 (a Y plane, then interleaved V and U for each 2x2 block) to ARGB, keeping the colour.
     */
    private static int[] toArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            int uv = frame + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = 1192 * Math.max((nv21[y * width + x] & 0xFF) - 16, 0);
                int v = (nv21[uv + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xFF) - 128;
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                argb[y * width + x] = 0xFF000000 | (r << 6 & 0xFF0000) | (g >> 2 & 0xFF00) | (b >> 10 & 0xFF);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
