package com.telredex.app.pts.network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class ServerList {
    
    public static final String SERVER_MAIN = "http://app.example:201/app/server";  // 서버
    public static final String SERVER_SNS = "http://app.example:201/app_sns/sns";
    public static final String URL_SHORT = "http://short.example/getshortenurl.php?url=";
    public static final String URL_UPLOAD_THEME = "http://app.example:702/maker/kt_maker";
    public static final String URL_VERSION_CHECK = "http://app.example:702/maker/kt_maker_version";
    public static final String URL_ANDROID_API_8 = "http://files.example/img/maker/android-api8.jar";
    public static final String URL_MANUAL = "http://notice.example/etc/notice.view?kind=app";
    
    public static final String URL_USER_CONNECT = "https://connect.example:8443/connect";
    
    public static final String MAIL_ADMIN = "help@mail.example";
    
    public static final String URL_REDIRECT = "http://app.example:201/app/param_redirect.jsp?param=";
    
    /**
     * Returns the same address as SERVER_MAIN for every serverType.
     */
    public static String getUrlByServerType(final String serverType) {
        String url = "http://app.example:201/app/server";
        return url;
    }
    
    /**
     * Sends a POST with no body through HttpURLConnection and returns the reply read as UTF-8. It
     * returns null if the URL is malformed or the request or read fails; the exception is printed,
     * not thrown.
     */
    public static String getServerText(String url) {
        HttpURLConnection conn = null;
        String ret = null;
        try {
            URL target = null;
            try {
                target = new URL(url);
            } catch (Exception e) {
                throw e;
            }
            
            try {
                conn = (HttpURLConnection)target.openConnection();
                conn.setDoInput(true);
                conn.setRequestMethod("POST");

                InputStream is = conn.getInputStream();
                ret = IOUtils.toString(is, "utf-8");
                is.close();
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // conn is null when the URL could not be parsed, and the resulting exception is
                // swallowed here.
                conn.disconnect();
            } catch (Exception e) { }
        }
        return ret;
    }
    
    public static String createLink(String primary, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("pts://").append(primary).append("?");
        Set<String> keySet = params.keySet();
        for(String key : keySet) {
            sb.append(key).append("=").append(params.get(key)).append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
    
}
