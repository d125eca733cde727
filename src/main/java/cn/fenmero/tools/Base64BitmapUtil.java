/*
 * Converts Android Bitmaps to and from byte forms: a PNG data URI, a Bitmap decoded from Base64, a
 * JPEG file on external storage shrunk toward 500 KB, and a PNG InputStream. compressImage
 * recycles the Bitmap it is given through recycleBitmap, so callers must not draw or reuse that
 * Bitmap afterwards. The other methods leave their input usable, and no state is shared.
 */
package cn.fenmero.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Base64BitmapUtil {

    /**
     * convert Bitmap to a PNG data URI string
     *
     * @param bitmap
     * @return "data:image/png;base64,..." or null if bitmap is null
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();

                // PNG is lossless, so the quality value 100 has no effect. toByteArray still works
                // after close because ByteArrayOutputStream keeps its buffer.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);

                // NO_WRAP keeps the Base64 on one line, so the prefixed result can be used
                // directly as an image src.
                result = "data:image/png;base64," + result;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * convert Base64 string to Bitmap
     *
     * @param base64Img
     * @return
     */
    public static Bitmap base64ToBitmap(String base64Img) {
        // The data URI prefix that bitmapToBase64 adds is not stripped here. decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] bytes = Base64.decode(base64Img, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 图片压缩
     * @param b
     * @return the JPEG file, or null when it could not be written
     */
    public static File compressImage(Bitmap b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;

        b.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // The size is compared in whole kilobytes, so the loop ends once the JPEG is under 513024
        // bytes (size / 1024 <= 500). For example, 900 KB at quality 100 is re-encoded at 90, 80
        // and so on. Quality bottoms out at 0 even if the file is still larger.
        while (baos.toByteArray().length / 1024 > 500 && options > 0) {
            baos.reset();
            b.compress(Bitmap.CompressFormat.JPEG, options -= 10, baos);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        // The name has one-second resolution, so two calls in the same second write the same file.
        File tempFile = new File(Environment.getExternalStorageDirectory(), sdf.format(date) + ".jpg");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(tempFile);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
            } catch (IOException e) {
                Log.e("tag1", e.getMessage());
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                tempFile = null;
            }
        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
            e.printStackTrace();
            tempFile = null;
        }
        // Recycling happens whether or not the write succeeded, so b is unusable after this call
        // either way.
        recycleBitmap(b);
        return tempFile;
    }

    /**
     * 释放内存
     * @param bitmaps
     */
    public static void recycleBitmap(Bitmap... bitmaps) {
        // A null array, null entries and already recycled bitmaps are all skipped, so repeated
        // calls on the same Bitmap do nothing further.
        if (bitmaps == null) {
            return;
        }
        for (Bitmap bitmap : bitmaps) {
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static InputStream bitmapToIS(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole PNG is held in memory, and the returned stream reads a copy of those bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }
}
