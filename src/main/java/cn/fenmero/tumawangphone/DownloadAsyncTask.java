package cn.fenmero.tumawangphone;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载APK：参数为 {下载地址, 文件夹, 文件名}，下载完成后交给MyWebViewClient安装
 */
class DownloadAsyncTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadAsyncTask";
    private BrowserActivity activity;

    DownloadAsyncTask(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... fileInfo) {
        File folder = new File(fileInfo[1]);
        folder.mkdirs();
        File file = new File(folder, fileInfo[2]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileInfo[0]).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null) {
            activity.webViewClient.installApkFile(path);
        }
    }
}
