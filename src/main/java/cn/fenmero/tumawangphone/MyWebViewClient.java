package cn.fenmero.tumawangphone;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.fenmero.hdcode.CameraActivity;
import cn.fenmero.tools.Base64BitmapUtil;
import cn.fenmero.tools.Database;
import cn.fenmero.tools.StaticClass;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MyWebViewClient extends WebViewClient {
    private final static String TAG = "MyWebViewClient";
    /**
     * Hosting activity, used to start intents, check and request permissions, read content and
     * show toasts.
     */
    private BrowserActivity activity;
    /**
     * Kept because onActivityResult gets no view argument yet must call back into the page.
     */
    private WebView webView;

    public MyWebViewClient(BrowserActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading: url=" + url);
        // The number is the text after the last colon, so tel:5550100 dials 5550100; the dialer is
        // only opened, no call is placed.
        if (url.startsWith("tel:")) {
            Uri uri = Uri.parse("tel:" + url.substring(url.lastIndexOf(":") + 1));
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(intent);
            return true;
        }
        // Checked before the addweb rule, so an intercept: URL opens a WebViewActivity with the
        // title hidden; temp[1] is the text after the first "intercept:".
        if (url.contains("intercept:")) {
            //intercept:http://192.168.3.9:8200/wap/?addweb=true&token=234
            String[] temp = url.split("intercept:");
            String rUrl = temp[1];
            String webUrl = rUrl;
            // Traces: "intercept:P?addweb=true&x=1" gives "P", dropping the whole query;
            // "intercept:P?token=1&t=2&addweb=true" gives values[0] "token=1&t=2" and so
            // "P?token=1&t=2", dropping the marker and anything after it.
            if (url.contains("?addweb=true")) {
                temp = rUrl.split("\\?");
                webUrl = temp[0];
            }else if (url.contains("&addweb=true")) {
                temp = rUrl.split("\\?");
                // http://192.168.3.9:8200/wap/    token=234&t=4636&addweb=true
                String[] values = temp[1].split("&addweb=true");
                webUrl = temp[0];
                // http://192.168.3.9:8200/wap/?token=234&t=4636
                webUrl += "?" + values[0];
            }
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", webUrl);
            // The flag is passed as the string "false", not as a boolean extra.
            intent.putExtra("title_isShow", "false");
            activity.startActivity(intent);
            return true;
        }
        // Matched anywhere in the URL; the download address is everything after the first '=',
        // since the split limit of 2 keeps any later '=' signs in it.
        if(url.contains("download_apk")) {
            permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.ACCESS_WIFI_STATE,
                    android.Manifest.permission.ACCESS_NETWORK_STATE,
                    android.Manifest.permission.INTERNET};
            applyPermissions();
            String[] FileInfo = new String[] {
                    url.split("=", 2)[1],
                    Environment.getExternalStorageDirectory()+"/tumawang_app/",
                    "图码网.apk"
            };
            // The task receives the address, the target folder in external storage and the file
            // name, in that order.
            DownloadAsyncTask downloadTask = new DownloadAsyncTask(activity);
            downloadTask.execute(FileInfo);
            return true;
        }if (url.contains("addweb=true")) {
            String rUrl = url;
            String webUrl = url;
            String[] temp;
            if (url.contains("?addweb=true")) {
                temp = rUrl.split("\\?");
                webUrl = temp[0];
            }else if (url.contains("&addweb=true")) {
                temp = rUrl.split("\\?");
                // http://192.168.3.9:8200/wap/    token=234&t=4636&addweb=true
                String[] values = temp[1].split("&addweb=true");
                webUrl = temp[0];
                //http://192.168.3.9:8200/wap/?token=234&t=4636
                webUrl += "?" + values[0];
            }
            Intent intent = new Intent(activity, WebViewActivity.class);
            if (url.contains("http://") || url.contains("https://")) {
                intent.putExtra("url", webUrl);
            }else {
                intent.putExtra("url", "http://" + webUrl);
            }
            intent.putExtra("title_isShow", "true");
            activity.startActivity(intent);
            return true;
        }else if (url.toLowerCase().startsWith("http")) {//只加载网页
            return super.shouldOverrideUrlLoading(view, url);
        }else if (url.startsWith("alipays://")) {
            try {
                // parseUri reads intent-style URLs; adding CATEGORY_BROWSABLE and clearing the
                // component lets the system choose among browsable activities instead of one named
                // in the URL.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE );
                intent.setComponent( null );
                activity.startActivity(intent);
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // 未安装支付宝
                e.printStackTrace();
                // With no app to take the link, the navigation is cancelled and nothing else is
                // shown.
                return true;
            }
            // Reached only after URISyntaxException: the raw URL is retried as a plain ACTION_VIEW
            // intent.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);

            return true;
        }else if (url.startsWith("fenmero://")) {//其他协议为altuma协议，
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            Log.d(TAG, "shouldOverrideUrlLoading: host="+host);
            switch (host) {
                case "scan":
                    // Each case replaces the shared permissions array before requesting, so only
                    // the scan case asks for CAMERA.
                    permissions = new String[]{android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_WIFI_STATE,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.INTERNET};
                    applyPermissions();
                    openScan();
                    break;
                case "album":
                    permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_WIFI_STATE,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.INTERNET};
                    applyPermissions();
                    openAlbum();
                    break;
                case "videoAlbum":
                    permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_WIFI_STATE,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.INTERNET};
                    applyPermissions();
                    openVideoAlbum(view);
                    break;
                case "setValue":
                    permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_WIFI_STATE,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.INTERNET};
                    applyPermissions();
                    setValue(uri, view);
                    break;
                case "getValue":
                    permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_WIFI_STATE,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.INTERNET};
                    applyPermissions();
                    getValue(uri, view);
                    break;
            }
            return true;
        }
        // Any other scheme is blocked with no action.
        return true;
    }

    public void installApkFile(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(path);
            Uri contentUri = FileProvider.getUriForFile(activity, "cn.fenmero.tumabrowser.fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
    /**
     * 动态请求权限
     *
     */
    String[] permissions = new String[]{android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.INTERNET};
    /**
     * Requests only when at least one entry is not granted, but then asks for the whole array
     * under request code 100; requestPermissions returns without waiting for the user, so the
     * caller's next step runs before any answer.
     */
    public void applyPermissions() {
        List<String> permissionList = new ArrayList<>();
        permissionList.clear();
        //逐个判断是否还有未通过的权限
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this.activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissions[i]);
            }
        }
        //申请权限
        if (permissionList.size() > 0) {
            //有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this.activity, permissions, 100);
        }
    }

    /**
     * Request codes for startActivityForResult; onActivityResult here acts only on
     * REQUEST_CODE_SCAN and REQUEST_CODE_ALBUM.
     */
    private final int REQUEST_CODE_SCAN = 301;
    private final int REQUEST_CODE_ALBUM = 302;
    private final int REQUEST_CODE_IMAGE_CAMERA = 303;
    private final int REQUEST_CODE_LOGIN = 304;
    private final int REQUEST_CODE_VIDEO_ALBUM = 305;

    private void openScan() {
        // The scanner launch is posted to the UI thread, so openScan can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, CameraActivity.class);
                activity.startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });
    }

    private void openAlbum() {
        Log.i(TAG, "openAlbum: "+new Date().toString());
        // Any picker app may answer with a content Uri, which the album branch of onActivityResult
        // decodes.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    private void openVideoAlbum(WebView view) {
        Intent intent = new Intent();
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE needs API 19, so older systems fall back to
        // ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("video/*");
        activity.startActivityForResult(Intent.createChooser(intent, "选择要导入的视频"), REQUEST_CODE_VIDEO_ALBUM);
    }

    private void getValue(Uri uri, WebView view) {
        // Only a page whose current URL passes StaticClass.isAppUrl may read stored values; others
        // get no callback at all.
        if (!StaticClass.isAppUrl(view.getUrl())) return;
        String key = uri.getQueryParameter("key");
        String value = Database.getValue(key);
        Log.d(TAG, "getValue: value="+value);
        // String.valueOf turns a missing value into the text "null"; the value is quoted by
        // quoteForJavascriptUrl before going into the javascript: URL.
        String js = "fenmero.getValueCallBack(" + StaticClass.quoteForJavascriptUrl(String.valueOf(value)) + ")";
        view.loadUrl("javascript:" + js);
    }

    private void setValue(Uri uri, WebView view) {
        // The same page check as getValue guards writes.
        if (!StaticClass.isAppUrl(view.getUrl())) return;
        Log.d(TAG, "setValue: url="+uri.toString());
        String key = uri.getQueryParameter("key");
        String value = uri.getQueryParameter("value");
        String status = "";
        if (Database.setValue(key, value)) {
            status = "success";
        }else {
            status = "fail";
        }
        String js = "fenmero.setValueCallBack('"+status+"')";
        view.loadUrl("javascript:" + js);
    }

    /**
     * Not a WebViewClient callback: it acts only when the hosting activity passes results in. Any
     * other request code, or a null intent, is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == REQUEST_CODE_SCAN && intent != null) {//扫码完成
            String result = intent.getStringExtra("hdcode");
            //截取识别结果
            if (result.startsWith("tuma_app_order:")) {
                // 15 is the length of "tuma_app_order:", so "tuma_app_order:{"debug":true}" leaves
                // {"debug":true}, whose flag is saved with Database.addDebugInfo.
                String Order = result.substring(15);
                Log.i(TAG, "onActivityResult: Order="+Order );
                try {
                    JSONObject jsonOrder = new JSONObject(Order);
                    boolean debug = jsonOrder.getBoolean("debug");
                    Database.addDebugInfo(debug);
                    mToast("调试模式状态转变为："+debug + ", \r\n重新打开App生效");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Debug Mode: +" );
            }else{
                // 扫码内容作为转义后的 JS 字符串传入
                String js = "fenmero.scanCallBack(" + StaticClass.quoteForJavascriptUrl(result) + ")";
                this.webView.loadUrl("javascript:" + js);
            }
        } else if (requestCode == REQUEST_CODE_ALBUM && intent != null) {//选择完照片
            //TODO 注意4.4及以上相册返回的Intent值
            Uri uri = null;
            try {
                uri = intent.getData();
                Log.i(TAG, "onActivityResult: Url="+uri+";path="+uri.getPath()+";");
                ContentResolver resolver = activity.getContentResolver();
                int degree = 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;    // Obtain the size of the image, without loading it in memory.
                BitmapFactory.decodeStream(resolver.openInputStream(uri), null, options);
                // A stream that is not a decodable image leaves outWidth at -1; throwing here
                // reuses the catch below, which answers the page with openAlbumCallBack(null).
                if (options.outWidth == -1) throw new FileNotFoundException(uri + " is not an image");
                // ExifInterface(InputStream) exists only from API 24, so older systems pass
                // uri.getPath(), which ExifInterface reads as a file name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    degree = getExif(resolver.openInputStream(uri));
                }else {
                    degree = getExif(uri.getPath());
                }
                // Find the correct scale value. It should be a power of 2.
                int widthTmp = options.outWidth>options.outHeight?options.outWidth:options.outHeight, scale = 1;
                // The larger side is halved until it is 800 or less: 3000x2000 goes 3000 to 1500
                // (scale 2) to 750 (scale 4), so the decode gives about 750x500; a side of 800
                // keeps scale 1.
                while (widthTmp > 800) {
                    widthTmp /= 2;
                    scale *= 2;
                }
                // Decode with inSampleSize
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale;
                // A fresh stream is opened because the bounds pass and the EXIF read each consume
                // their own stream.
                Bitmap bm = correctImage(BitmapFactory.decodeStream(resolver.openInputStream(uri), null, options2), degree);
                String base64 = Base64BitmapUtil.bitmapToBase64(bm);
                Log.i(TAG, "onActivityResult: length " + base64.length() + "  " + base64);

                // Wrapping the Base64 text in a JSONObject makes its string form an escaped object
                // literal, e.g. fenmero.openAlbumCallBack({"src":"..."}).
                JSONObject src_json = new JSONObject();
                try {
                    src_json.put("src", base64);
                    String js = "fenmero.openAlbumCallBack(" + src_json + ")";
                    Log.d(TAG, "onActivityResult: js="+js);
                    webView.loadUrl("javascript:" + js);
                } catch (JSONException e) {
                    Log.d(TAG, "onActivityResult: JsonExcp="+e.getMessage());
                }
            } catch (FileNotFoundException e) {
                // The page always gets a callback, with null when the Uri cannot be opened or is
                // not an image.
                webView.loadUrl("javascript:"+"fenmero.openAlbumCallBack(null)");
                Log.e(TAG, "onActivityResult: "+e.getMessage());
            }
        }
    }

    /**
     * Posting to the UI thread lets callers show a toast from any thread.
     */
    private void mToast(String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 假如一个图片已旋转，bitmap也只是作了2D旋转，而exif中此图片的地址属性值依然是拍照时的信息，因此要把旋转的图片再转回来。
     * @param bitmap 要校正的bitmap
     * @param orientation exif
     * @return correctBitmap
     */
    private Bitmap correctImage(Bitmap bitmap, int orientation) {
        // Copies every pixel into an array, moves them to rotated positions and builds a new
        // ARGB_8888 bitmap; orientation is the raw EXIF tag value, and values other than the three
        // rotations, flips included, leave pixels where they are.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int total = width * height;
        Log.i(TAG, "onActivityResult: w="+width+",h="+height);
        int[] rotated;
        int[] colors = new int[total];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            //y'=n-x;x'=y
            rotated = new int[total];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Clockwise turn: pixel (x,y) lands at row x, column height-1-y of an image
                    // height pixels wide; for w=2,h=3, pixel (0,0) goes to index 2, top-right of
                    // the new 3-wide image.
                    rotated[x * height + height - y - 1] = colors[width * y + x];
                }
            }
            // XOR swap exchanges width and height so the new bitmap and setPixels use the turned
            // dimensions.
            width = width ^ height;
            height = width ^ height;
            width = width ^ height;//swapWH
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            //y'=n-y,x'=m-x
            rotated = new int[total];
            // A half turn equals reversing the row-major array, so dimensions stay the same.
            for (int i = 0; i < total; i++) {
                rotated[i] = colors[total - i - 1];
            }
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            //y'=x,x'=m-y
            rotated = new int[total];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Counter-clockwise: total - x*height - height + y equals (width-1-x)*height +
                    // y, i.e. row width-1-x, column y; for w=2,h=3 (total 6), pixel (0,0) goes to
                    // index 3, bottom-left of the 3-wide result.
                    rotated[total - x * height - height + y] = colors[width * y + x];
                }
            }
            width = width ^ height;
            height = width ^ height;
            width = width ^ height;//swapWH
        } else {
            // No rotation: the pixels are copied into the new bitmap in their original layout.
            rotated = colors;
        }
        Bitmap correctBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        correctBitmap.setPixels(rotated, 0, width, 0, 0, width, height);
        return correctBitmap;
    }

    /**
     * Returns the raw TAG_ORIENTATION value (1 to 8 in EXIF), not degrees, since correctImage
     * compares it with ORIENTATION_* constants; a missing tag or read error gives 0, which is
     * treated as no rotation.
     */
    private int getExif(String path) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            String o = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (o != null) {
                degree = Integer.parseInt(o);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Same reading from a stream, using the constructor available from API 24, which is why the
     * caller checks the version first.
     */
    private int getExif(InputStream inputStream) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(inputStream);
            String o = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (o != null) {
                degree = Integer.parseInt(o);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
}
