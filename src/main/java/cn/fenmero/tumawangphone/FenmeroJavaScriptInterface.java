/*
 * Bridges a web page to native Android features. The page calls the @JavascriptInterface methods
 * to show toasts, load the settings page, or start the code scanner, the album picker or the
 * camera, and the Activity's results must then be passed to onActivityResult here. That method
 * routes by request code. Scan text goes back to the page in a javascript: call, unless it is an
 * app order, which sets the debug flag in Database. Album and camera images are downsampled,
 * turned upright by their EXIF orientation and sent back as a PNG data URI inside JSON. A login
 * result reloads the home page or finishes the Activity.
 */
package cn.fenmero.tumawangphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.fenmero.hdcode.CameraActivity;
import cn.fenmero.tools.Base64BitmapUtil;
import cn.fenmero.tools.Database;
import cn.fenmero.tools.StaticClass;
import cn.fenmero.tumax5browser.X5WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js调用java接口
 */
public class FenmeroJavaScriptInterface {
    private Context context;
    private Activity activity;
    private X5WebView webView;
    private final String TAG = "FenmeroJavaScript";

    /**
     * Each request code links a startActivityForResult call to its branch in onActivityResult, so
     * the values must stay distinct.
     */
    private final int REQUEST_CODE_SCAN = 201;
    private final int REQUEST_CODE_ALBUM = 202;
    private final int REQUEST_CODE_IMAGE_CAMERA = 203;
    private final int REQUEST_CODE_LOGIN = 204;
    /**
     * openImageCamera sets imgPath and mFile to the same photo file, and the camera branch of
     * onActivityResult later decodes imgPath, so that call must come first.
     */
    private String imgPath;

    // 这里存放照相得到的图片的位置
    private File mFile;

    FenmeroJavaScriptInterface(Context context, X5WebView webView) {
        this.context = context;
        // The Context passed in must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.webView = webView;
    }

    /**
     * 测试方法
     * 供h5调用
     */
    @JavascriptInterface
    public void init() {
        // Toasts need a thread with a Looper, so the work is posted to the UI thread instead of
        // running on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "调用java方法", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 扫一扫
     * 供h5调用
     */
    @JavascriptInterface
    public void scan() {
        //启动二维码扫描页面，对应app的扫一扫功能
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onActivityResult reads the scanner's text from the "hdcode" extra.
                Intent intent = new Intent(activity, CameraActivity.class);
                activity.startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });
    }

    /**
     * 打开相册
     * 供h5调用
     */
    @JavascriptInterface
    public void openAlbum() {
        Log.i(TAG, "openAlbum: " + new Date().toString());
        // The picker returns a content Uri, which the album branch opens through the
        // ContentResolver instead of as a file.
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openAlbumIntent.setType("image/*");
        activity.startActivityForResult(openAlbumIntent, REQUEST_CODE_ALBUM);
    }

    /**
     * 打开相机
     * 供h5调用
     */
    @JavascriptInterface
    public void openImageCamera() {
        // The fixed name means each capture overwrites the previous photo.
        imgPath = Environment.getExternalStorageDirectory().getPath() + "/tumaBrowser.png";
        Log.i(TAG, "openImageCamera: imgPath=" + imgPath);
        mFile = new File(imgPath);
        Intent openImageCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
            Uri contentUri = FileProvider.getUriForFile(activity,
                    "cn.fenmero.tumabrowser.fileprovider", mFile);
            openImageCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        } else {
            openImageCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        }
        activity.startActivityForResult(openImageCameraIntent, REQUEST_CODE_IMAGE_CAMERA);
    }

    /**
     * 打开设置页面
     * 供h5调用
     */
    @JavascriptInterface
    public void openSetting() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = StaticClass.getSettingUrl();
                webView.loadUrl(url);
            }
        });
    }

    /**
     * onActivityResult also calls this directly; either way the toast is posted to the UI thread.
     */
    @JavascriptInterface
    public void mToast(String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // The scan branch checks only for data, not resultCode.
        if (requestCode == REQUEST_CODE_SCAN && data != null) {
            //返回扫描结果
            String order = data.getStringExtra("hdcode");
            // Text starting with the 15-character prefix tuma_app_order: is treated as a command,
            // not scan content. substring(15) leaves JSON such as {"debug":true}, and that flag is
            // written to Database. A missing or non-boolean debug field throws JSONException,
            // which is only logged.
            if (order.startsWith("tuma_app_order:")) {
                String json = order.substring(15);
                Log.i(TAG, "onActivityResult: Order=" + json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    boolean debug = jsonObject.getBoolean("debug");
                    Database.addDebugInfo(debug);
                    mToast("调试模式状态转变为：" + debug + ", \r\n重新打开App生效");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Debug Mode: +");
            } else {
                // 扫描内容作为已转义的字符串字面量传给JS
                String content = "fenmero.scanCallBack(" + StaticClass.quoteForJavascriptUrl(order) + ")";
                // A scan of 100% appears in the address as fenmero.scanCallBack("100%25") and runs
                // as fenmero.scanCallBack("100%").
                webView.loadUrl("javascript:" + content);
            }
        } else if (requestCode == REQUEST_CODE_ALBUM && data != null) {
            //选择图片后后返还路径，并显示图片
            try {
                Uri uri = data.getData();
                Log.i(TAG, "onActivityResult: Url=" + uri + ";path=" + uri.getPath() + ";");
                ContentResolver cr = activity.getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();

                // 最关键在此，把options.inJustDecodeBounds = true;
                // 这里再decodeStream()，返回的bitmap为空，
                // 但此时调用options.outHeight时，已经包含了图片的高了
                options.inJustDecodeBounds = true;
                // Each decode and the EXIF read open a fresh stream, because a stream that has
                // been read cannot be rewound.
                Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
                // outWidth stays -1 when the data is not a decodable image. Throwing
                // FileNotFoundException routes that case to the catch that sends null to the page.
                if (options.outWidth == -1) throw new FileNotFoundException(uri + " is not an image");
                // 得到整个图片的高宽
                int h = options.outHeight;
                int w = options.outWidth;
                //图片是否反转
                int rotate = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N
                        ? getExif(cr.openInputStream(uri))
                        : getExif(uri.getPath());
                int beWidth = w;
                if (w > h) {
                    beWidth = w;
                } else {
                    beWidth = h;
                }
                int be = 1;
                // Halves the longer side until it is at most 800 and doubles the sample size each
                // time. For a 3000x4000 photo, 4000 goes to 2000, 1000 and then 500, so be = 8 and
                // the image decodes at about 375x500.
                while (beWidth > 800) {
                    be *= 2;
                    beWidth /= 2;
                }
                options.inSampleSize = be;
                options.inJustDecodeBounds = false;
                // 重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false
                bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
                bitmap = correctImage(bitmap, rotate);
                // The data URI is wrapped in a JSONObject so it reaches the page as an escaped
                // literal. Base64 text has no '%', so it needs no %25 step, unlike the scan
                // branch.
                String img_path = Base64BitmapUtil.bitmapToBase64(bitmap);
                Log.i(TAG, "onActivityResult: length " + img_path.length() + "  " + img_path);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("src", img_path);
                    String content = "fenmero.openAlbumCallBack(" + jsonObject + ")";
                    Log.d(TAG, "onActivityResult: js=" + content);
                    webView.loadUrl("javascript:" + content);
                } catch (JSONException e) {
                    Log.d(TAG, "onActivityResult: JsonExcp=" + e.getMessage());
                }
            } catch (FileNotFoundException e) {
                // An unreadable Uri and a non-image both end here, and the page receives null
                // instead of an object.
                String content = "fenmero.openAlbumCallBack(null)";
                webView.loadUrl("javascript:" + content);
                Log.e(TAG, "onActivityResult: " + e.getMessage());
            }
        } else if (requestCode == REQUEST_CODE_IMAGE_CAMERA && resultCode == Activity.RESULT_OK) {
            //拍照后返回照片内容，并显示
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

            int h = options.outHeight;
            int w = options.outWidth;
            //图片是否反转
            int rotate = getExif(imgPath);
            int beWidth = w;
            if (w > h) {
                beWidth = w;
            } else {
                beWidth = h;
            }
            int be = 1;
            while (beWidth > 800) {
                be *= 2;
                beWidth /= 2;
            }
            options.inJustDecodeBounds = false;
            // 重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false
            options.inSampleSize = be;
            bitmap = BitmapFactory.decodeFile(imgPath, options);
            bitmap = correctImage(bitmap, rotate);
            String img_path = Base64BitmapUtil.bitmapToBase64(bitmap);
            Log.i(TAG, "onActivityResult: length " + img_path.length() + "  " + img_path);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("src", img_path);
                String content = "fenmero.openImageCameraCallBack(" + jsonObject + ")";
                Log.d(TAG, "onActivityResult: js=" + content);
                webView.loadUrl("javascript:" + content);
            } catch (JSONException e) {
                Log.d(TAG, "onActivityResult: JsonExcp=" + e.getMessage());
            }
        } else if (requestCode == REQUEST_CODE_LOGIN) {
            // A missing result Intent counts as not logged in and finishes the Activity. After a
            // login, the history is cleared so Back cannot return to earlier pages.
            boolean isLogin = data != null ? data.getBooleanExtra("login", false) : false;
            if (isLogin) {
                webView.clearHistory();
                webView.loadUrl(StaticClass.getHomeUrl());
            } else {
                Log.i(TAG, "onActivityResult: exit_finish");
                activity.finish();
            }
        }
    }

    /**
     * Builds a new ARGB_8888 bitmap turned by the EXIF orientation code. For 90°, the pixel at row
     * r, column c moves to row c, column height-1-r, and width and height swap. For 180° the pixel
     * array is reversed, and for 270° the pixel moves to row width-1-c, column r. Any other code,
     * including 0, copies the pixels unchanged. Two int arrays of width*height are held, so a
     * 1000x750 image needs 3 MB each.
     */
    private Bitmap correctImage(Bitmap bitmap, int rotate) {
        int width, height;
        int[] pixels;
        int[] changedPixels;
        int currentPixel;
        int realLocation;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        Log.i(TAG, "onActivityResult: w=" + width + ",h=" + height);
        pixels = new int[width * height];
        changedPixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        switch (rotate) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                currentPixel = 0;
                for (int r = 0; r < height; r++) {
                    for (int c = 0; c < width; c++) {
                        currentPixel = r * width + c;
                        realLocation = c * height + height - r - 1;
                        changedPixels[realLocation] = pixels[currentPixel];
                    }
                }
                int t = width;
                width = height;
                height = t;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                changedPixels = new int[width * height];
                currentPixel = 0;
                int l = width * height;
                for (int r = 0; r < l; r++) {
                    changedPixels[r] = pixels[l - r - 1];
                }
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                currentPixel = 0;
                l = width * height;
                for (int r = 0; r < height; r++) {
                    for (int c = 0; c < width; c++) {
                        currentPixel = r * width + c;
                        realLocation = l - c * height - height + r;
                        changedPixels[realLocation] = pixels[currentPixel];
                    }
                }
                t = width;
                width = height;
                height = t;
                break;
            default:
                changedPixels = pixels;
        }
        Bitmap changedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        changedBitmap.setPixels(changedPixels, 0, width, 0, 0, width, height);
        return changedBitmap;
    }

    /**
     * Returns the EXIF orientation code. If the file cannot be read, or has no orientation tag so
     * that getAttribute returns null and parseInt throws, it returns 0, which correctImage treats
     * as no turn.
     */
    private int getExif(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
            return Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Does the same lookup from a stream, using the ExifInterface constructor available from API
     * 24, which is why onActivityResult calls it only from that version on.
     */
    private int getExif(InputStream inputStream) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(inputStream);
            return Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
