package cn.fenmero.tumawangphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.fenmero.tools.Database;
import cn.fenmero.tools.StaticClass;
import cn.fenmero.tumax5browser.X5WebView;

/**
 * 启动页：主窗口浏览器
 */
public class BrowserActivity extends Activity {
    private X5WebView webView;
    MyWebViewClient webViewClient;
    private FenmeroJavaScriptInterface javaScriptInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Database.initSqlite(getDatabasePath("tuma.db").getPath());

        webView = new X5WebView(this, null);
        webViewClient = new MyWebViewClient(this, webView);
        webView.setWebViewClient(webViewClient);
        javaScriptInterface = new FenmeroJavaScriptInterface(this, webView);
        webView.addJavascriptInterface(javaScriptInterface, "fenmero_browser");
        setContentView(webView);
        webView.loadUrl(StaticClass.getHomeUrl());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webViewClient.onActivityResult(requestCode, resultCode, data);
        javaScriptInterface.onActivityResult(requestCode, resultCode, data);
    }
}
