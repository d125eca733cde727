package cn.fenmero.tumawangphone;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.fenmero.hdcode.CameraActivity;
import cn.fenmero.tools.Base64BitmapUtil;
import cn.fenmero.tools.Database;
import cn.fenmero.tools.StaticClass;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class MyWebViewClient2 extends WebViewClient {
    private static final String TAG = "MyWebViewClient";

    /**
     * Both are set once in the constructor: activity launches intents and receives their results,
     * and webView is the view that result callbacks run script in.
     */
    private WebViewActivity activity;
    private WebView webView;

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares the returning code
     * against these to pick the handler.
     */
    private final int REQUEST_CODE_SCAN = 301;
    private final int REQUEST_CODE_ALBUM = 302;
    private final int REQUEST_CODE_IMAGE_CAMERA = 303;
    private final int REQUEST_CODE_LOGIN = 304;
    private final int REQUEST_CODE_VIDEO_ALBUM = 305;

    public MyWebViewClient2(WebViewActivity mainActivity, WebView webView) {
        this.activity=mainActivity;
        this.webView=webView;
    }

    /**
     *
     * @param url
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading: url="+url);

        if(url.startsWith("tel:")){
            // Keeps only the text after the last colon, so tel:123 dials 123; ACTION_DIAL opens
            // the dialer rather than placing the call.
            Uri uri = Uri.parse("tel:" + url.substring(url.lastIndexOf(":") + 1));
            Intent it = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(it);
            return true;
        }
        // Checked before the addweb rule so intercept: links open without a title bar; the target
        // is the text after the first intercept: marker, up to any second one.
        if(url.contains("intercept:")){
            String res=url.split("intercept:")[1];
            String url1=res;
            if (url.contains("?addweb=true")){
                url1=res.split("\\?")[0];
            }else if(url.contains("&addweb=true")){
                String urlArr[]=res.split("\\?");
                url1=urlArr[0];
                url1+="?"+urlArr[1].split("&addweb=true")[0];
            }

            Intent it=new Intent(activity,WebViewActivity.class);
            it.putExtra("url",url1);
            // The new activity hides its title bar only when this extra is exactly false.
            it.putExtra("title_isShow","false");
            activity.startActivity(it);
            return true;
        }
//        addWeb
        if (url.contains("addweb=true")){
            if (url.contains("?addweb=true")){
                url=url.split("\\?")[0];
            }else if(url.contains("&addweb=true")){
                String urlArr[]=url.split("\\?");
                url=urlArr[0];
                url+="?"+urlArr[1].split("&addweb=true")[0];
            }

            Intent it=new Intent(activity,WebViewActivity.class);
            it.putExtra("url",url);
            it.putExtra("title_isShow","true");
            activity.startActivity(it);
            return true;
        }
//        http to http
        if (url.toLowerCase().startsWith("http")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
//        支付宝支付
        if (url.startsWith("alipays://")) {
            try {
                // Parses the link as an intent: URI; clearing the component and adding BROWSABLE
                // restricts it to activities that accept browsable links. A missing handler drops
                // the link, and a parse failure falls through to a plain ACTION_VIEW.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                activity.startActivity(intent);
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // 未安装支付宝
                e.printStackTrace();
                return true;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }
//            Altuma协议
        if (url.startsWith("fenmero://")) {
            Uri alturl=Uri.parse(url);
            String host=alturl.getHost();
            Log.d(TAG, "shouldOverrideUrlLoading: host="+host);
            switch (host){
                case "getValue":
//                    fenmero://getValue?key=信息键名
                    getValue(alturl,view);
                    break;
                case "setValue":
                    setValue(alturl,view);
                    break;
                case "scan":
                    openScan();
                    break;
                case "album":
                    openAlbum();
                    break;
                case "videoAlbum":
                    openVideoAlbum(view);
                    break;
                default:    break;
            }
        }
        // Returning true stops the WebView from loading the URL itself, which also covers every
        // scheme that no branch above matched.
        return true;
    }

    /**
     * 打开二维码扫描页
     */
    private void openScan() {
        // Starts the scanner from the UI thread; its text comes back under REQUEST_CODE_SCAN in
        // the hdcode extra.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it=new Intent(activity,CameraActivity.class);
                activity.startActivityForResult(it,REQUEST_CODE_SCAN);
            }
        });
    }

    /**
     * 打开相册选择照片
     */
    private void openAlbum() {
        Log.i(TAG, "openAlbum: "+new Date().toString());
        // Any app that offers images may answer; onActivityResult decodes the content Uri it
        // returns.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent,REQUEST_CODE_ALBUM);
    }

    /**
     * 打开相册选取视频
     */
    private void openVideoAlbum(WebView view) {
        Intent intent = new Intent();
        // Before KitKat only ACTION_GET_CONTENT exists; later versions use the document picker,
        // limited to files that can be opened as streams.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);

        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("video/*");
        activity.startActivityForResult(Intent.createChooser(intent,"选择要导入的视频"),REQUEST_CODE_VIDEO_ALBUM);
    }

    /**
     * 获取本地信息
     * @param url
     */
    private void getValue(Uri url,WebView view){
        // Only a page whose current URL passes StaticClass.isAppUrl may read stored values; any
        // other page gets no callback at all.
        if (!StaticClass.isAppUrl(view.getUrl())) return;
//            fenmero://getValue?key=信息键名
        String key=url.getQueryParameter("key");

        String value= Database.getValue(key);
        Log.d(TAG, "getValue: value="+value);
        // String.valueOf turns a null result into the text null, and the value passes through
        // quoteForJavascriptUrl before it becomes the callback argument.
        String js="fenmero.getValueCallBack("+StaticClass.quoteForJavascriptUrl(String.valueOf(value))+")";
        view.loadUrl("javascript:"+js);
    }

    /**
     * 存储本地信息
     * @param url
     * save Value keyname and value
     */
    private void setValue(Uri url,WebView view){
        // Same page check as getValue: other pages cannot write and receive no callback.
        if (!StaticClass.isAppUrl(view.getUrl())) return;
        Log.d(TAG, "setValue: url="+url.toString());
        String key=url.getQueryParameter("key");
        String value=url.getQueryParameter("value");
        Boolean set= Database.setValue(key,value);
        // The page only learns success or fail; a missing value parameter reaches
        // Database.setValue as null, since getQueryParameter returns null when absent.
        String js="fenmero.setValueCallBack('"+((set)?"success":"fail")+"')";
        view.loadUrl("javascript:"+js);
    }

    /**
     * Called by the activity for every result; resultCode is only logged, and a result is handled
     * whenever its data intent is non-null.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode="+requestCode+", resultCode="+resultCode);
        if (requestCode==REQUEST_CODE_SCAN && data!=null){  //处理扫描结果（在界面上显示）
            String str=data.getStringExtra("hdcode");   //hdcode is key in intent
            // A code with this prefix carries a JSON command, e.g. tuma_app_order:{"debug":true},
            // that stores the debug flag and shows a toast instead of reaching the page; malformed
            // JSON or a missing debug field is only logged.
            if (str.startsWith("tuma_app_order:")){
                String orderStr=str.substring("tuma_app_order:".length());
                Log.i(TAG, "onActivityResult: Order="+orderStr);
                try {
                    JSONObject order=new JSONObject(orderStr);
                    boolean debug=order.getBoolean("debug");
                    Database.addDebugInfo(debug);
                    mToast("调试模式状态转变为："+debug+", \r\n重新打开App生效");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Debug Mode: +");
            }else{
                // 扫描内容作为字符串字面量传入，避免注入脚本
                String jsString = "fenmero.scanCallBack("+ StaticClass.quoteForJavascriptUrl(str) +")";
                webView.loadUrl("javascript:" + jsString);
            }
        }else if(requestCode==REQUEST_CODE_ALBUM && data!=null) {
            try {
                Uri url = data.getData();
                Log.i(TAG, "onActivityResult: Url=" + url + ";path=" + url.getPath() + ";");
                ContentResolver resolver=activity.getContentResolver();
                BitmapFactory.Options opts=new BitmapFactory.Options();
                // The first pass reads only the dimensions without allocating pixels; outWidth
                // stays -1 when the stream is not a decodable image, which leads to the null
                // callback.
                opts.inJustDecodeBounds=true;
                Bitmap bitmap1 = BitmapFactory.decodeStream(resolver.openInputStream(url), null, opts);
                if (opts.outWidth == -1) throw new FileNotFoundException(url + " is not an image");
                int exif=0;
                // From Android N the orientation is read from the content stream, while older
                // versions treat the Uri path as a file path; 0 means unknown and leaves the
                // pixels unrotated.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    exif=getExif(resolver.openInputStream(url));
                }else{
                    exif=getExif(url.getPath());
                }
                // Halves the longest side until it is at most 800 while doubling the sample size:
                // a 3000 px side goes to 1500, then 750, so ratio is 4 and the decoded side is
                // about 750.
                int i = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
                int ratio=1;
                while (i>800){
                    ratio*=2; i/=2;
                }
                // New options switch inJustDecodeBounds off, so this pass decodes real pixels,
                // scaled down by ratio.
                opts=new BitmapFactory.Options();
                opts.inSampleSize = ratio;
                bitmap1 = BitmapFactory.decodeStream(resolver.openInputStream(url), null, opts);
                bitmap1 = correctImage(bitmap1,exif);
                String imgData = Base64BitmapUtil.bitmapToBase64(bitmap1);
                Log.i(TAG, "onActivityResult: length " + imgData.length() + "  " + imgData);
                JSONObject retData=new JSONObject();
                try {
                    retData.put("src",imgData);
                    // The JSON object is written into the script as a literal, so the page
                    // receives an object whose src field holds the Base64 image.
                    String js = "fenmero.openAlbumCallBack(" + retData + ")";
                    Log.d(TAG, "onActivityResult: js=" + js);
                    webView.loadUrl("javascript:" + js);
                }catch (JSONException e){
                    Log.d(TAG, "onActivityResult: JsonExcp="+e.getMessage());
                }
            } catch (FileNotFoundException e) {
                // An unopenable Uri and a non-image both report null to the page.
                webView.loadUrl("javascript:"+"fenmero.openAlbumCallBack(null)");
                Log.e(TAG, "onActivityResult: "+e.getMessage() );
            }
        }
    }
    /**
     * A toast must be shown from the UI thread, so the message is posted there.
     */
    private void mToast(final String msg){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns a new ARGB_8888 bitmap turned per the EXIF orientation; it holds two full int pixel
     * arrays, which is why the caller downsamples first. Any other orientation, 0 included, copies
     * the pixels unchanged.
     */
    private Bitmap correctImage(Bitmap bitmap, int orientation){
        int w=bitmap.getWidth();
        int h=bitmap.getHeight();
        int[] pixels = new int[w * h];
        Log.i(TAG, "onActivityResult: w="+w+",h="+h);
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] pixels2 = new int[w * h];
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180: // 旋转180度
                // Reversing the row-major array turns the image 180 degrees.
                for (int i = 0; i < w * h; i++) {
                    pixels2[i] = pixels[w * h - i - 1];
                }
                break;
            case ExifInterface.ORIENTATION_ROTATE_90: // 旋转顺时针90度
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; ++x) {
                        // Source (x,y) lands on row x, column h-1-y of an image h wide; e.g. with
                        // w=2,h=1 pixel (1,0) goes to index 1 of a 1-wide, 2-tall result.
                        pixels2[x * h + h - y - 1] = pixels[y * w + x];
                    }
                }
                // Swaps w and h without a temporary so the new bitmap is h wide: w=4,h=3 gives
                // w=7, then h=4, then w=3.
                w ^= h;
                h ^= w;
                w ^= h;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270: // 旋转逆时针90度
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; ++x) {
                        // The index is (w-1-x)*h + y, so source (x,y) lands on row w-1-x, column
                        // y, turning the image counter-clockwise.
                        pixels2[w * h - x * h - h + y] = pixels[y * w + x];
                    }
                }
                w ^= h;
                h ^= w;
                w ^= h;
                break;
            default:
                pixels2=pixels;
                break;
        }
        Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap2.setPixels(pixels2, 0, w, 0, 0, w, h);
        return bitmap2;
    }
    /**
     * Returns the orientation tag, or 0 when the file cannot be read or has no such tag, because
     * parseInt throws on the null attribute.
     */
    private int getExif(String path) {
        try {
            ExifInterface srcExif = new ExifInterface(path);
            //读取图片中相机方向信息
            int ori = Integer.parseInt(srcExif.getAttribute(ExifInterface.TAG_ORIENTATION));

            return ori;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Same as the path version, but reads from an already opened stream, a constructor that
     * ExifInterface offers from Android N.
     */
    private int getExif(InputStream path) {
        try {
            ExifInterface srcExif = new ExifInterface(path);
            //读取图片中相机方向信息
            int ori = Integer.parseInt(srcExif.getAttribute(ExifInterface.TAG_ORIENTATION));

            return ori;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
