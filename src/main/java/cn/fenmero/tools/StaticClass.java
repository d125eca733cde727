/*
 * Makes and checks short-lived tokens from AES-encrypted timestamps, and picks page and server
 * addresses by the debug flag stored in Database. Each address getter calls isApkInDebug, which
 * opens the database, so Database.initSqlite must have run first. isAppUrl compares a URL against
 * those addresses, and quoteForJavascriptUrl escapes text for a javascript: address.
 */
package cn.fenmero.tools;

import android.net.Uri;

import org.json.JSONObject;

public class StaticClass {
    public static String getKey() throws Exception {
        // The token encrypts the current epoch milliseconds in hex: 1700000000000 ms becomes
        // "18bcfe56800" before encryption.
        String now = Long.toHexString(System.currentTimeMillis());
        String key = Aes.encrypt(now);
        return key;
    }

    public static boolean checkKey(String key_en) throws Exception {
        String key = Aes.decrypt(key_en);
        // Radix 16 reverses getKey's hex step. Plaintext that is not hex throws
        // NumberFormatException, and decryption errors propagate as well.
        long k = Long.parseLong(key, 16);
        long l = System.currentTimeMillis() - k;
        // Accepts tokens stamped less than 5000 ms from now in either direction. A token from
        // 1700000000000 passes at 1700000004999 and fails at 1700000005000.
        return Math.abs(l) < 5000;
    }

    public static String getTumaMemberServerUrl(){
        if (isApkInDebug()) {
            return "http://192.168.3.61:10004";
        } else {
            return "http://www.member-server.example:10004";
        }
    }
    public static String getHomeUrl(){
        if (isApkInDebug()) {
            return "http://192.168.3.81:8080/";
        } else {
            return "http://wap.home-site.example";
        }
    }
    public static String getSettingUrl(){
        if (isApkInDebug()) {
            return "http://192.168.3.61:8020/TumaBrowser/setting.html";
        } else {
            return "file:///android_asset/TumaBrowser/setting.html";
        }
    }
    public static String getLoginUrl(){
        if (isApkInDebug()) {
            return "http://192.168.3.61:8020/TumaBrowser/login.html";
        } else {
            return "file:///android_asset/TumaBrowser/login.html";
        }
    }
    public static String getRegisterUrl(){
        if (isApkInDebug()) {
            return "http://192.168.3.61:8020/TumaBrowser/register.html";
        } else {
            return "file:///android_asset/TumaBrowser/register.html";
        }
    }

    /**
     * Whether url is one of the app's own pages: on the home site or the member server, or in the
     * folder of the setting, login and register pages.
     */
    public static boolean isAppUrl(String url) {
        if (url == null) return false;
        String settingUrl = getSettingUrl();
        // The prefix runs up to and including the last '/' of the settings address, so any page in
        // that folder matches by plain string prefix.
        if (url.startsWith(settingUrl.substring(0, settingUrl.lastIndexOf('/') + 1))) return true;
        Uri page = Uri.parse(url);
        // Only http and https pages are matched by host. The authority includes the port, so host
        // and port must both match one of the two addresses.
        if (!"http".equals(page.getScheme()) && !"https".equals(page.getScheme())) return false;
        for (String own : new String[]{getHomeUrl(), getTumaMemberServerUrl()}) {
            if (Uri.parse(own).getAuthority().equals(page.getAuthority())) return true;
        }
        return false;
    }

    /**
     * Quotes s as a JavaScript string for a javascript: address. The address is percent-decoded
     * before it runs, so '%' goes as %25.
     */
    public static String quoteForJavascriptUrl(String s) {
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters. Replacing '%' afterwards means the address's percent-decoding restores each
        // '%' exactly once: 50% becomes "50%25".
        return JSONObject.quote(s).replace("%", "%25");
    }

    public static boolean isApkInDebug() {
        // Reads the database on every call, so each URL getter costs an open, a query and a close.
        return Database.getDebugInfo();
    }
}
