/*
 * Changes an activity's status bar: its background color, whether it is hidden, and whether its
 * text and icons are light or dark. Each call writes straight to the window or its decor view, so
 * a later call overrides an earlier one.
 */
package cn.fenmero.tumawangphone;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class StatusBar {
    private Activity activity;
    public StatusBar(Activity activity){
        this.activity=activity;
    }

    /**
     * color is a color resource id, not an ARGB value; below Lollipop the call does nothing.
     */
    public void setColor(int color) {
        int Version=Build.VERSION.SDK_INT;
        if (Version >= Build.VERSION_CODES.LOLLIPOP) {
            // 布局延伸到状态栏区域
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // 设置状态栏背景颜色
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(color));
        }
    }
    /**
     * hide and show set and clear the same FLAG_FULLSCREEN window flag.
     */
    public void hide(){
        int Version=Build.VERSION.SDK_INT;
        if (Version >= Build.VERSION_CODES.LOLLIPOP){
            // 全屏，隐藏状态栏
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    public void show(){
        int Version= Build.VERSION.SDK_INT;
        if (Version >= Build.VERSION_CODES.LOLLIPOP){
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /*
     * 设置状态栏字体颜色
     *
     * @param light 布尔值，若为true，字体和图标为浅色，否则为深色
     *
     * */
    public void setTextColor(boolean light){
        // setSystemUiVisibility replaces the whole flag set, so this call and setColor overwrite
        // each other's flags; every one of them keeps LAYOUT_FULLSCREEN so content still draws
        // under the bar.
        View decorView = activity.getWindow().getDecorView();
        if (light) {
            //如果设置为浅色字体
            //SYSTEM_UI_FLAG_LAYOUT_STABLE表示：稳定的窗口布局
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }else{ //如果要设置为深色字体
            //SYSTEM_UI_FLAG_LIGHT_STATUS_BAR表示：浅色状态栏
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
