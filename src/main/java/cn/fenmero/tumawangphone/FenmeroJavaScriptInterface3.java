/*
 * Lets page script in the WebView reach native features: toasts, the settings page, the code
 * scanner, the gallery picker and the camera. onActivityResult receives each launched activity's
 * result by request code and replies by loading a "javascript:fenmero.…CallBack(…)" URL. Gallery
 * and camera images are measured, decoded with a power-of-two sample so the longer side is at most
 * 800 pixels, rotated by their EXIF orientation, and returned as Base64 under "src".
 * openImageCamera stores the photo path in a field that the camera result branch later reads, so
 * the capture must be started through this same instance.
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

public class FenmeroJavaScriptInterface3 {
    private Context context;
    private Activity activity;
    private X5WebView webView;
    private final String TAG = "FenmeroJavaScript";
    /**
     * Launchers pass these values and onActivityResult matches on them; they must stay distinct.
     */
    private final int REQUEST_CODE_SCAN = 201, REQUEST_CODE_ALBUM = 202, REQUEST_CODE_IMAGE_CAMERA= 203, REQUEST_CODE_LOGIN = 204;
    private final int TRANSFER_LENGTH = 1048576;

    /**
     * Written by openImageCamera and read in the camera branch of onActivityResult; null before
     * any capture has started.
     */
    private String cameraImagePath;
    private File cameraImageFile;

    /**
     * Casting the context means only an Activity may be passed; anything else fails with
     * ClassCastException.
     */
    FenmeroJavaScriptInterface3(Context context, X5WebView webView){
        this.context = context;
        this.activity = (Activity) context;
        this.webView = webView;
    }

    /**
     * Bridge methods run on a WebView background thread, not the UI thread, so the toast is shown
     * through runOnUiThread.
     */
    @JavascriptInterface
    public void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,"调用java方法",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The scanner sends its text back in the "hdcode" extra, which the scan branch of
     * onActivityResult picks up.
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

    @JavascriptInterface
    public void openAlbum() {
        Log.i(TAG, "openAlbum: " + new Date().toString());
        // Any app that offers images can answer this intent; the chosen content URI comes back as
        // data.getData().
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    @JavascriptInterface
    public void openImageCamera(){
        // One fixed file at the external storage root is reused, so each photo overwrites the
        // last.
        cameraImagePath = Environment.getExternalStorageDirectory().getPath() + "/tumaBrowser.png";
        Log.i(TAG, "openImageCamera: imgPath=" + cameraImagePath);
        cameraImageFile = new File(cameraImagePath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        /********************   7.0 文件处理  **********************/
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            Uri uri = FileProvider.getUriForFile(activity, "cn.fenmero.tumabrowser.fileprovider", cameraImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }else{
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
        }
        /********************   7.0结束   ***********************/
        activity.startActivityForResult(intent, REQUEST_CODE_IMAGE_CAMERA);
    }

    /**
     * Loading a URL is a WebView call and must run on the UI thread.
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
     * Scan and album branches need non-null data. The camera branch needs RESULT_OK instead, since
     * the camera saved the photo to cameraImagePath and returns nothing in data.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == REQUEST_CODE_SCAN && data != null){
            String s = data.getStringExtra("hdcode");
            // Prefixed codes are commands for the app. The remainder must be JSON with a boolean
            // "debug", stored via Database.addDebugInfo. The page is never called for them, even
            // when the JSON is invalid.
            if (s.startsWith("tuma_app_order:")){
                s = s.substring("tuma_app_order:".length());
                Log.i(TAG, "onActivityResult: Order=" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    boolean debugInfo = jsonObject.getBoolean("debug");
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
        }else if (requestCode == REQUEST_CODE_ALBUM && data != null  ){

            try {
                Uri myUri = data.getData();
                Log.i(TAG, "onActivityResult: Url=" + myUri + ";path=" + myUri.getPath() + ";");

                ContentResolver resolver = activity.getContentResolver();

                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                // Bounds-only decode gives width and height without allocating pixels; each step
                // opens a new stream because a decode consumes its stream.
                BitmapFactory.decodeStream(resolver.openInputStream(myUri), null, op);
                // An undecodable image leaves outWidth at -1; the thrown exception takes it to the
                // catch that reports null to the page.
                if (op.outWidth == -1) throw new FileNotFoundException(myUri + " is not an image");
                int orientation;
                // The InputStream constructor of ExifInterface requires Android N (API 24);
                // earlier versions use the URI path as a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    orientation = getExif(resolver.openInputStream(myUri));
                else
                    orientation = getExif(myUri.getPath());


                // Example: longest side 2000 gives 1000 (sample 2), then 500 (sample 4), so the
                // bitmap is decoded at a quarter size.
                int wRatio = op.outWidth>op.outHeight?op.outWidth:op.outHeight;
                int inSample = 1;
                while (wRatio > 800) {
                    inSample *= 2;
                    wRatio /= 2;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = inSample;
                Bitmap loadedBitmap = BitmapFactory.decodeStream(resolver.openInputStream(myUri), null, opts);
                // Rotating after downsampling keeps the pixel copy in correctImage small.
                loadedBitmap = correctImage(loadedBitmap, orientation);
//Base64
                String result = Base64BitmapUtil.bitmapToBase64(loadedBitmap);
                Log.i(TAG, "onActivityResult: length " + result.length() + "  " + result);
                JSONObject imgName = new JSONObject();
                try {
                    imgName.put("src", result);
                    // Concatenating the JSONObject writes it as a JS object literal, with the
                    // Base64 text quoted and escaped.
                    String script = "fenmero.openAlbumCallBack(" + imgName + ")";
                    Log.d(TAG, "onActivityResult: js=" + script);
                    webView.loadUrl("javascript:" + script);
                } catch (JSONException jsonEx) {
                    Log.d(TAG, "onActivityResult: JsonExcp=" + jsonEx.getMessage());
                }
            } catch (FileNotFoundException ex) {
                // A URI that cannot be opened or decoded is reported to the page as null.
                webView.loadUrl("javascript:" + "fenmero.openAlbumCallBack(null)");
                Log.e(TAG, "onActivityResult: "+ex.getMessage() );
            }
        }else if (requestCode == REQUEST_CODE_IMAGE_CAMERA && resultCode == Activity.RESULT_OK){

            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cameraImagePath, op);

            // Same halving as for gallery images, applied to the photo file.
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
            // A null data counts as not logged in. On success the back-history is cleared before
            // loading the home page; otherwise the activity finishes.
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
     * Copies s into a new ARGB_8888 bitmap, turned according to the orientation tag. Only the 90,
     * 180 and 270 rotation values move pixels; any other value, including 0, keeps the layout.
     */
    private Bitmap correctImage(Bitmap s, int orientation){
        int width = s.getWidth();
        int height = s.getHeight();
        int size = width*height;

        Log.i(TAG, "onActivityResult: w="+width+",h="+height);
        Bitmap result;
        // The array holds pixels row by row: row j, column i is at j*width + i.
        int[] pixels = new int[size];
        s.getPixels(pixels, 0,width,0,0,width,height);
        int[] dst;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            dst = new int[size];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Clockwise turn: source (row j, column i) becomes row i, column height-1-j of
                    // a result that is height pixels wide. In a 4×2 image the top-left pixel goes
                    // to index 1.
                    dst[i*height + height - j - 1] = pixels[j*width + i];
                }
            }
            // The three XORs swap width and height without a temporary variable.
            width = width^height;
            height = width^height;
            width = width^height;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            dst = new int[size];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Counterclockwise turn: the index works out to (width-1-i)*height + j. In a
                    // 4×2 image (size 8) the top-left pixel goes to index 6, the start of the
                    // bottom row.
                    dst[size - i*height - height + j] = pixels[j*width + i];
                }
            }
            width = width^height;
            height = width^height;
            width = width^height;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {// 旋转180度
            dst = new int[size];
            // Reading the array backwards gives the 180-degree turn with unchanged dimensions.
            for (int i = 0;i <size ; i++) {
                dst[i] = pixels[size - i - 1];
            }
        }else{
            dst = pixels;
        }

        result=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Row stride equals the final width, which is the source height after a quarter turn.
        result.setPixels(dst,0,width,0,0,width,height);
        return result;
    }


    /**
     * Returns the EXIF orientation tag of the file, or 0 when it cannot be read or has no tag.
     */
    private int getExif(String filepath) {
        ExifInterface mExif;
        try {
            mExif = new ExifInterface(filepath);
            return Integer.parseInt(mExif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Used for content URIs on Android N and later; reads the same orientation tag from an open
     * stream.
     */
    private int getExif(InputStream is) {
        ExifInterface mExif;
        try {
            mExif = new ExifInterface(is);
            return Integer.parseInt(mExif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        // A stream that cannot be read or has no tag gives 0, which means no rotation.
        return 0;
    }
}
