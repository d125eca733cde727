/*
 * Hosts X5WebView pages stacked in contentPanel, opened from an Intent that carries the url and
 * title_isShow extras. Each page gets a MyWebViewClient2 and a FenmeroJavaScriptInterface, exposed
 * to script as fenmero_browser, and activity results are forwarded to both so scans and picked
 * images reach the page. A back press first walks the top page's history, then pops stacked pages,
 * and finishes the activity on the home URL or on the last page.
 */
package cn.fenmero.tumawangphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.fenmero.tools.StaticClass;
import cn.fenmero.tumax5browser.X5WebView;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends Activity {
    /*    x5内置浏览器设置    */
    private X5WebView mWeb;
    private FrameLayout contentPanel;
    /**
     * The URL each stacked page was opened with, in the same order as contentPanel's children;
     * back handling pops both together.
     */
    private List<String> urlList=new ArrayList<>();
    private int childCount=0;
    private final String TAG="WebViewActivity";
    //全屏时视频加载view
    private FrameLayout mLayout;
    //    回调
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private FenmeroJavaScriptInterface javaScriptInterface;
    /**
     * Overwritten on each addWeb, so only the newest page's client and interface receive activity
     * results.
     */
    private MyWebViewClient2 webViewClient;
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Button back = findViewById(R.id.back);
        LinearLayout titleLayout = findViewById(R.id.title);

        Intent inent=getIntent();
        String url=inent.getStringExtra("url");
        // The title bar is hidden only for the exact string false; a missing extra shows it.
        titleLayout.setVisibility("false".equals(inent.getStringExtra("title_isShow")) ? View.GONE : View.VISIBLE);

        mLayout= findViewById(R.id.fl_video);
        contentPanel=findViewById(R.id.contentPanel);

        // Remote debugging of page content is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        addWeb(url);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void addWeb(String url){
        urlList.add(url);
        mWeb = new X5WebView(this, null);
        javaScriptInterface=new FenmeroJavaScriptInterface(this,mWeb);
        webViewClient=new MyWebViewClient2(this,mWeb);
        mWeb.setWebViewClient(webViewClient);
        mWeb.addJavascriptInterface(javaScriptInterface,"fenmero_browser");
        mWeb.setBackgroundColor(Color.WHITE);
        mWeb.getSettings().setDomStorageEnabled(true);
        mWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWeb.getSettings().setDisplayZoomControls(false);

        mWeb.setWebChromeClient(new WebChromeClient() {
        });
        mWeb.loadUrl(url);
        contentPanel.addView(mWeb);
        // Full width but a fixed 2000 px height, rather than filling the panel vertically.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,2000);
        mWeb.setLayoutParams(layoutParams);
    }

    @Override
    public void onBackPressed() {
        myOnBackPressed();
    }

    /**
     * 返回方法
     */
    private void myOnBackPressed() {
        childCount = contentPanel.getChildCount();
        X5WebView topWeb=(X5WebView)contentPanel.getChildAt(childCount-1);
        // Order matters: the home page exits at once even when it has history; any other page goes
        // back first, is closed if pages remain beneath it, and the last page exits.
        if (topWeb.getUrl().equals(StaticClass.getHomeUrl())){
            exitWith2Press();
        }else if (topWeb.canGoBack()) {
            topWeb.goBack();
            Log.i(TAG, "GoBack:" + topWeb.getUrl());
        }else if (childCount>1) {
            contentPanel.removeViewAt(childCount-1);
            urlList.remove(urlList.size()-1);
            Log.e("CloseWebView:"+childCount,topWeb.getUrl());
        } else {
            exitWith2Press();
        }
    }


    /**
     * Static, so the last press time outlives this activity instance.
     */
    private static long lastPressBackTime = -1L;
    private void exitWith2Press() {
        // The interval since the previous press is only logged; every call ends in the default
        // back handling, which finishes the activity.
        long currentTime = System.currentTimeMillis();
        long time=currentTime-lastPressBackTime;
        lastPressBackTime=currentTime;
        Log.i(TAG, "onBackPressed: time="+time);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both handlers, the client first and then the script interface.
        super.onActivityResult(requestCode, resultCode, data);
        webViewClient.onActivityResult(requestCode,resultCode,data);
        javaScriptInterface.onActivityResult(requestCode,resultCode,data);
    }
}
