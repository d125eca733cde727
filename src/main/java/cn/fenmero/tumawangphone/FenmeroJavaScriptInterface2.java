/*
 * Connects a web page to native Android features. Page script calls the annotated methods to show
 * toasts, open the settings page, start the code scanner, pick a gallery image or take a photo,
 * and onActivityResult takes each launched activity's result by request code. It answers the page
 * by loading a "javascript:fenmero.…CallBack(…)" URL. Images are measured, decoded at a
 * power-of-two sample size so the longer side ends at 800 pixels or less, turned upright from
 * their EXIF orientation tag, and sent as Base64 under "src". The camera path is shared state:
 * openImageCamera stores it and the camera branch reads it, so that call must come first on the
 * same instance.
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

public class FenmeroJavaScriptInterface2 {
    private Context context;
    private X5WebView webView;
    private Activity activity;

    /**
     * onActivityResult branches on these same values, so each launcher and its result branch must
     * agree and the codes must stay distinct.
     */
    private final int REQUEST_CODE_ALBUM = 202, REQUEST_CODE_IMAGE_CAMERA= 203, REQUEST_CODE_LOGIN = 204, REQUEST_CODE_SCAN = 201;
    private final String TAG = "FenmeroJavaScript";
    private final int TRANSFER_LENGTH = 1048576;

    /**
     * Set by openImageCamera before the camera starts and read when the camera result arrives;
     * null until openImageCamera has run.
     */
    private String cameraImagePath;
    private File cameraImageFile;

    /**
     * The context is cast to Activity, so any other kind of Context throws ClassCastException
     * here.
     */
    FenmeroJavaScriptInterface2(Context context, X5WebView webView){
        this.context = context;
        this.activity = (Activity) context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,"调用java方法",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void mToast(final String msg){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Album and scan results need non-null data. The camera branch needs RESULT_OK instead,
     * because the photo is written to cameraImagePath rather than returned in data.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult: requestcode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == REQUEST_CODE_SCAN && data != null){
            String s = data.getStringExtra("hdcode");
            // Codes with this prefix are app commands, not page data. The rest must be JSON with a
            // boolean "debug", saved through Database.addDebugInfo. The method returns without
            // calling the page even when parsing fails.
            if (s.startsWith("tuma_app_order:")){
                Log.i(TAG, "onActivityResult: Order=" + s.substring("tuma_app_order:".length()));
                try {
                    JSONObject json = new JSONObject(s.substring("tuma_app_order:".length()));
                    boolean debugInfo = json.getBoolean("debug");
                    Database.addDebugInfo(debugInfo);
                    mToast("调试模式状态转变为：" + debugInfo + ", \r\n重新打开App生效");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Debug Mode: +");
                return;
            }
            // 扫码内容作为 JS 字符串字面量传入，避免注入
            String script = "fenmero.scanCallBack(" + StaticClass.quoteForJavascriptUrl(s) + ")";
            webView.loadUrl("javascript:" + script);
        }else if (requestCode == REQUEST_CODE_ALBUM && data != null){
            try {
                Uri myUri = data.getData();
                Log.i(TAG, "onActivityResult: Url=" + myUri + ";path=" + myUri.getPath() + ";");

                ContentResolver resolver = activity.getContentResolver();

                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                // First pass reads only dimensions, allocating no pixels; each read opens a fresh
                // stream because decoding consumes the one it is given.
                BitmapFactory.decodeStream(resolver.openInputStream(myUri), null, op);
                // outWidth stays -1 when the content cannot be decoded as an image; throwing sends
                // that case to the catch that reports null.
                if (op.outWidth == -1) throw new FileNotFoundException(myUri + " is not an image");
                int orientation;
                // ExifInterface(InputStream) exists only from Android N (API 24), so older
                // versions treat the URI's path as a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    orientation = getExif(resolver.openInputStream(myUri));
                else
                    orientation = getExif(myUri.getPath());


                // Halve until the longer side is at most 800: for 3000×2000, 3000→1500 (sample
                // 2)→750 (sample 4), so the decode yields about 750×500.
                int wRatio = op.outWidth>op.outHeight?op.outWidth:op.outHeight;
                int inSample = 1;
                while (wRatio > 800) {
                    inSample *= 2;
                    wRatio /= 2;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = inSample;
                Bitmap loadedBitmap = BitmapFactory.decodeStream(resolver.openInputStream(myUri), null, opts);
                // Rotation runs on the already downsampled bitmap, so correctImage copies the
                // small image rather than the full one.
                loadedBitmap = correctImage(loadedBitmap, orientation);
//Base64
                String result = Base64BitmapUtil.bitmapToBase64(loadedBitmap);
                Log.i(TAG, "onActivityResult: length " + result.length() + "  " + result);
                JSONObject imgName = new JSONObject();
                try {
                    imgName.put("src", result);
                    // JSONObject's string form is a JS object literal, so the Base64 text arrives
                    // quoted as the callback argument.
                    String script = "fenmero.openAlbumCallBack(" + imgName + ")";
                    Log.d(TAG, "onActivityResult: js=" + script);
                    webView.loadUrl("javascript:" + script);
                } catch (JSONException jsonEx) {
                    Log.d(TAG, "onActivityResult: JsonExcp=" + jsonEx.getMessage());
                }
            } catch (FileNotFoundException ex) {
                // A URI that cannot be opened or decoded is reported to the page as a null result.
                webView.loadUrl("javascript:" + "fenmero.openAlbumCallBack(null)");
                Log.e(TAG, "onActivityResult: "+ex.getMessage() );
            }
        }else if (requestCode == REQUEST_CODE_IMAGE_CAMERA && resultCode == Activity.RESULT_OK){

            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cameraImagePath, op);

            // Same halving rule as the album branch, applied to the file the camera wrote.
            int wRatio = op.outWidth>op.outHeight?op.outWidth:op.outHeight;
            int inSample = 1;
            while (wRatio > 800) {
                inSample *= 2;
                wRatio /= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSample;
            Bitmap loadedBitmap =BitmapFactory.decodeFile(cameraImagePath, opts);

            loadedBitmap = correctImage(loadedBitmap, getExif(cameraImagePath));
            String result = Base64BitmapUtil.bitmapToBase64(loadedBitmap);
            Log.i(TAG, "onActivityResult: length " + result.length() + "  " + result);
            JSONObject imgName = new JSONObject();
            try {
                imgName.put("src", result);
                String script = "fenmero.openImageCameraCallBack(" + imgName + ")";
                Log.d(TAG, "onActivityResult: js=" + script);
                webView.loadUrl("javascript:" + script);
            } catch (JSONException jsonEx) {
                Log.d(TAG, "onActivityResult: JsonExcp=" + jsonEx.getMessage());
            }
        }else if (requestCode == REQUEST_CODE_LOGIN){
            boolean login;
            if (data != null)
                login = data.getBooleanExtra("login", false);
            else
                login = false;
            if (login){
                webView.clearHistory();
                webView.loadUrl(StaticClass.getHomeUrl());
            }else{
                Log.i(TAG, "onActivityResult: exit_finish");
                activity.finish();
            }
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap copied from s and turned by the orientation tag. Only the 90,
     * 180 and 270 rotation values change the layout; every other value, including 0 from getExif,
     * copies the pixels unchanged.
     */
    private Bitmap correctImage(Bitmap s, int orientation){
        int width = s.getWidth();
        int height = s.getHeight();
        int size = width*height;

        Log.i(TAG, "onActivityResult: w="+width+",h="+height);
        Bitmap result;
        // Pixels are read row-major: source row j, column i sits at j*width + i.
        int[] pixels = new int[size];
        s.getPixels(pixels, 0,width,0,0,width,height);
        int[] dst;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            dst = new int[size];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Clockwise turn: the result is height wide, so source (row j, column i) goes
                    // to row i, column height-1-j. In a 3×2 image the top-left pixel lands at
                    // index 1, the top-right of the 2×3 result.
                    dst[i*height + height - j - 1] = pixels[j*width + i];
                }
            }
            // XOR swap exchanges width and height so the new bitmap takes the rotated dimensions.
            width = width^height;
            height = width^height;
            width = width^height;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            dst = new int[size];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Counterclockwise turn: the index equals (width-1-i)*height + j. In a 3×2
                    // image the top-left pixel lands at index 4, the bottom-left of the 2×3
                    // result.
                    dst[size - i*height - height + j] = pixels[j*width + i];
                }
            }
            width = width^height;
            height = width^height;
            width = width^height;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {// 旋转180度
            dst = new int[size];
            // Reversing the row-major array turns the image 180 degrees and keeps its width and
            // height.
            for (int i = 0;i <size ; i++) {
                dst[i] = pixels[size - i - 1];
            }
        }else{
            dst = pixels;
        }

        result=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride is the final width, which after a 90 or 270 turn is the source height.
        result.setPixels(dst,0,width,0,0,width,height);
        return result;
    }

    /**
     * 返回exif中的方向标记值。
     */
    private int getExif(String filepath) {
        ExifInterface mExif;
        try {
            mExif = new ExifInterface(filepath);
            return Integer.parseInt(mExif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        // An unreadable file or one without the tag yields 0, which correctImage leaves unrotated.
        return 0;
    }
    /**
     * Stream form used for content URIs on Android N and later; it reads the same orientation tag.
     */
    private int getExif(InputStream is) {
        ExifInterface mExif;
        try {
            mExif = new ExifInterface(is);
            return Integer.parseInt(mExif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        // An unreadable stream or one without the tag yields 0, which means no rotation.
        return 0;
    }

    @JavascriptInterface
    public void openAlbum() {
        Log.i(TAG, "openAlbum: " + new Date().toString());
        // ACTION_GET_CONTENT with an image MIME type lets the user choose from any image source;
        // the chosen URI arrives as data.getData().
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    @JavascriptInterface
    public void openImageCamera(){
        // Every capture targets the same fixed file at the external storage root, so a new photo
        // replaces the previous one.
        cameraImagePath = Environment.getExternalStorageDirectory().getPath() + "/student.png";
        Log.i(TAG, "openImageCamera: imgPath=" + cameraImagePath);
        cameraImageFile = new File(cameraImagePath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            Uri uri = FileProvider.getUriForFile(activity, "cn.fenmero.tumabrowser.fileprovider", cameraImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }else{
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
        }
        activity.startActivityForResult(intent, REQUEST_CODE_IMAGE_CAMERA);
    }

    /**
     * WebView calls must run on the UI thread, so navigation to the settings URL is posted there.
     */
    @JavascriptInterface
    public void openSetting(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String settingUrl = StaticClass.getSettingUrl();
                webView.loadUrl(settingUrl);
            }
        });
    }

    /**
     * The scanner returns its text in the "hdcode" extra, which the scan branch of
     * onActivityResult reads.
     */
    @JavascriptInterface
    public void scan(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, cn.fenmero.hdcode.CameraActivity.class);
                activity.startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });
    }

}
