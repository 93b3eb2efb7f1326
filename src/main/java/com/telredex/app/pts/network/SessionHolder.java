/*
 * Keeps the logged-in account and a dedicated HTTP client, and sends JSON packets to the server
 * while recovering from an expired login. sendPacket posts a packet and parses the reply. When the
 * reply is the string "400", it calls loginIfAutoChecked, which rebuilds the login data from saved
 * preferences and calls createSession, and then resends the original packet. createSession and
 * disconnect both call reset, which rebuilds the client and clears ACCOUNT_INFO, so a login or
 * logout always starts from fresh client state. savedContext must be set before any automatic
 * relogin that is not given a context.
 */
package com.telredex.app.pts.network;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telredex.app.themebot.R;
import com.telredex.app.themebot.data.Pref;
import com.telredex.packet.iad.Packet;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SessionHolder {
    
    /**
     * Account variables.
     */
    public static Packet.AccountInfo ACCOUNT_INFO;
    /**
     * Fallback context for reading the saved login preferences when no context is passed.
     */
    public static Context savedContext;

    public static String TYPE_LOGIN_PTS = "pts";
    public static String TYPE_LOGIN_KAKAO = "kakao";
    public static String TYPE_LOGIN_FACEBOOK = "facebook";

    /**
     * Session HttpClient.
     */
    private static DefaultHttpClient sClient;

    /**
     * Static initializer.
     */
    static {
        // Ensures the client exists before any static method sends a packet.
        reset();
    }

    private SessionHolder() {
    }

    /**
     * Logout is best effort: any failure of the request is ignored, and reset runs regardless,
     * replacing the client and clearing ACCOUNT_INFO.
     */
    public static synchronized void disconnect() {
        Packet<String> p = new Packet<String>("logout");
        try {
            sendPacket("https://connect.example:8443/connect", p);
        } catch (Exception e) {
        }
        reset();
    }

    /**
     * Checks whether the session exists.
     *
     * @return true if it exists, false otherwise.
     */
    public static boolean hasSession() {
        // Any failure, including a non-string reply that fails the cast, leaves result null and
        // yields false; a "-1" reply also means no session. A "400" reply may first trigger an
        // automatic login inside sendPacket.
        Packet<String> p = new Packet<String>("checkSession");
        String result = null;
        try {
            result = (String)sendPacket("https://connect.example:8443/connect", p).getData();
        } catch (Exception e) {
        }
        return result != null && !"-1".equals(result);
    }

    /**
     * Calls reset first, so the login goes out on a new client with ACCOUNT_INFO cleared.
     * NetworkUnstableException reaches the caller, while SessionExpiredException is printed and
     * turns into false.
     */
    public static synchronized boolean createSession(Packet<Packet.Login> p) throws NetworkUnstableException {
        reset();

        try {
            Packet<?> result = sendPacket("https://connect.example:8443/connect", p);
            // The reply's type names its payload class. A String payload means the login was
            // refused; an AccountInfo payload is kept and counts as success only when its result
            // field is "0".
            if(String.class.getName().equals(result.getType())) {
                ACCOUNT_INFO = null;
                return false;
            } else if(Packet.AccountInfo.class.getName().equals(result.getType())) {
                ACCOUNT_INFO = (Packet.AccountInfo)result.getData();
                if(ACCOUNT_INFO.id == null) {
                }
                if(ACCOUNT_INFO != null && ACCOUNT_INFO.result.equals("0")) {
                    return true;
                }
            }
        } catch (SessionExpiredException e) {
            e.printStackTrace();
        }
        // Every path that does not return true leaves ACCOUNT_INFO null.
        ACCOUNT_INFO = null;
        return false;
    }

    /**
     * Sends the packet.
     *
     * @param url target.
     * @param packet the object.
     * @return the incoming data.
     * @throws SessionExpiredException when the session exists but it is nonsense.
     * @throws NetworkUnstableException
     */
    public static Packet<?> sendPacket(String url, Packet<?> packet) throws SessionExpiredException, NetworkUnstableException {
        // Unlike PTSSession.sendPacket, this method is not synchronized.
        Gson gson = new Gson();
        String postData = gson.toJson(packet);

        Packet<?> ret = null;
        try {
            HttpPost post = new HttpPost(url);
            StringEntity entity = new StringEntity(postData, "utf-8");

            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            entity.setContentEncoding("utf-8");
            post.setEntity(entity);

            HttpResponse resp = sClient.execute(post);
            if(resp != null) {
                // The whole body is read into a string with IOUtils' default charset before
                // parsing; a null from toPacket or any exception ends as NetworkUnstableException
                // below.
                String result = IOUtils.toString(resp.getEntity().getContent());
                ret = Packet.toPacket(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(ret == null) {
            throw new NetworkUnstableException();
        }

        // "400" means not logged in: log in again and resend
        if(String.class.getName().equals(ret.getType()) && "400".equals((String)ret.getData())) {
            // If no automatic login succeeds, the caller gets SessionExpiredException. Otherwise
            // the original packet is sent again on the new session and that reply is returned, and
            // it can go through this check again.
            if(!loginIfAutoChecked()) {
                throw new SessionExpiredException();
            }
            ret = sendPacket(url, packet);
        }
        return ret;
    }

    public static boolean loginIfAutoChecked() {
        return loginIfAutoChecked(savedContext);
    }

    /**
     * Rebuilds the login data from preferences. A null login_type returns false without contacting
     * the server. The pts type sends the account and password; the other two known types send the
     * account and nickname. A stored type that matches none of them sends a Login with its fields
     * unset.
     */
    public static boolean loginIfAutoChecked(Context context) {
        if(context == null) {
            context = savedContext;
        }
        String type = (String)Pref.load(context, "login_type");

        // 인증정보 기입

        Packet.Login loginData = new Packet.Login();

        if(type == null) {
            return false;
        } else if(type.equals(TYPE_LOGIN_PTS)) {
            loginData.id = (String)Pref.load(context, "login_account");
            loginData.pw = (String)Pref.load(context, "login_pw");
            loginData.user_type = TYPE_LOGIN_PTS;
        } else if(type.equals(TYPE_LOGIN_KAKAO)) {
            loginData.id = (String)Pref.load(context, "login_account");
            loginData.user_type = TYPE_LOGIN_KAKAO;
            loginData.user_name = (String)Pref.load(context, "login_nick_name");
        } else if(type.equals(TYPE_LOGIN_FACEBOOK)) {
            loginData.id = (String)Pref.load(context, "login_account");
            loginData.user_type = TYPE_LOGIN_FACEBOOK;
            loginData.user_name = (String)Pref.load(context, "login_nick_name");
        }

        Packet<Packet.Login> p = new Packet<Packet.Login>(loginData);
        try {
            // Any exception from createSession, including NetworkUnstableException, is printed and
            // counted as a failed login.
            if(createSession(p)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Chooses a toast message on the UI thread: session expired, network unstable, or the
     * unknown-error text for any other exception.
     */
    public static void handleException(final Activity activity, final Exception e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = activity.getString(R.string.unknown_error);
                if(e instanceof SessionExpiredException) {
                    msg = activity.getString(R.string.session_expired);
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } catch (Exception ex) {
                    }
                } else if(e instanceof NetworkUnstableException) {
                    e.printStackTrace();
                    msg = activity.getString(R.string.network_unstable);
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears the cached account along with rebuilding the client, because a new DefaultHttpClient
     * starts without the previous client's cookies or connections.
     */
    private static void reset() {
        ACCOUNT_INFO = null;

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setUserAgent(params, "PTS/1.0");

        // 동시 커넥션 수 설정
        ConnPerRoute connPerRoute = new ConnPerRouteBean(32);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 64);

        // Set other params.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Sets connect and read timeouts of 20 seconds each; the other settings match
        // PTSSession.reset.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Don't handle redirects -- return them to the caller.
        HttpClientParams.setRedirecting(params, false);

        // Create a connection manager.
        SchemeRegistry schReg = new SchemeRegistry();
        // Default ports apply only to URLs that name no port; the connect URL used in this class
        // names 8443 explicitly.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schReg.register(new Scheme("https", sslSocketFactory, 8443));

        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        // Create the client.
        sClient = new DefaultHttpClient(conMgr, params);
    }

}
