/*
 * Sends JSON-serialized packets by HTTP POST through one shared, statically configured Apache
 * HttpClient, and turns the replies back into packets. sendPacketForStream performs the request
 * and hands back the raw response stream with its headers. sendPacket builds on it by reading that
 * stream fully as UTF-8 and parsing it with Packet.toPacket. Both methods are synchronized on the
 * class, so calls run one at a time even though the connection manager allows pooling. Failures
 * reach callers only as NetworkUnstableException.
 */
package com.telredex.app.pts.network;

import android.app.Activity;

import com.google.gson.Gson;
import com.telredex.packet.pts.Packet;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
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

public class PTSSession {

    /**
     * Built once by the static initializer through reset(); every request of this class goes
     * through it.
     */
    private static DefaultHttpClient sClient;
    
    static {
        reset();
    }
    
    private PTSSession() {
    }
    
    /**
     * Any exception while sending, reading or parsing is printed and swallowed, so the caller sees
     * it only as a null result that is turned into NetworkUnstableException below.
     */
    public static synchronized Packet<?> sendPacket(String url, Packet<?> packet) throws NetworkUnstableException {
        InputStream is = null;
        Packet<?> ret = null;
        try {
            PTSStream ptsStream = sendPacketForStream(url, packet);
            is = ptsStream.istream;
            // The whole body is read into memory before parsing, and the stream is closed in the
            // finally block whatever happens.
            String result = IOUtils.toString(is, "utf-8");
            ret = Packet.toPacket(result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If sendPacketForStream threw, is is still null here, and the resulting exception
                // is swallowed by the empty catch.
                is.close();
            } catch (Exception e) { }
        }
        // Null here means either a failure above or toPacket returning null for the body.
        if(ret == null) {
            throw new NetworkUnstableException();
        }
        return ret;
    }
    
    /**
     * Returns the response headers, the body stream and the HttpPost that produced them; closing
     * the stream is left to the caller, as sendPacket does.
     */
    public static synchronized PTSStream sendPacketForStream(String url, Packet<?> packet) throws NetworkUnstableException {
        Gson gson = new Gson();
        // The packet is serialized with a fresh Gson instance into the JSON request body.
        String postData = gson.toJson(packet);
        
        int code = 0;
        try {
            HttpPost post = new HttpPost(url);
            StringEntity entity = new StringEntity(postData, "utf-8");
            
            // Content type and encoding are set on the entity, so the server receives an
            // application/json body declared as UTF-8.
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            entity.setContentEncoding("utf-8");
            post.setEntity(entity);
            
            // Redirects are not followed (see reset), so a 3xx reply comes back here like any
            // other response.
            HttpResponse resp = sClient.execute(post);
            if(resp != null) {
                PTSStream stream = new PTSStream();
                stream.headers = resp.getAllHeaders();
                stream.istream = resp.getEntity().getContent();
                stream.httpPost = post;
                return stream;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Reached when execute returned null or any step threw; code is still 0 at this point, so
        // the method throws NetworkUnstableException.
        if(code == 0) {
            throw new NetworkUnstableException();
        }
        return null; 
    }
    
    /**
     * Runs on the activity's UI thread and only prints the stack trace of a
     * NetworkUnstableException; other exception types are ignored, and any failure to post the
     * runnable is swallowed.
     */
    public static void handleException(final Activity activity, final Exception e) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(e instanceof NetworkUnstableException) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) { }
    }
    
    /**
     * Builds the shared client with HTTP/1.1, a UTF-8 content charset, Expect: 100-continue and a
     * fixed user agent.
     */
    private static synchronized void reset() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setUserAgent(params, "PTS/1.0");
        
        // 동시 커넥션 수 설정
        ConnPerRoute connPerRoute = new ConnPerRouteBean(32);
        // Allows up to 32 pooled connections per host route and 64 across all routes.
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, 64);

        // Set other params.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Both the connect timeout and the read timeout are 10 seconds, half of what SessionHolder
        // uses.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Don't handle redirects -- return them to the caller.
        HttpClientParams.setRedirecting(params, false);
        
        // Create a connection manager.
        SchemeRegistry schReg = new SchemeRegistry();
        // The port given to a Scheme is only its default and applies when a URL names no port; a
        // URL with an explicit port uses that port.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schReg.register(new Scheme("https", sslSocketFactory, 8443));
        
        // The thread-safe manager pools connections, so the one client can serve requests from
        // several threads.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        
        // Create the client.
        sClient = new DefaultHttpClient(conMgr, params);
    }
    
    /**
     * Plain holder filled by sendPacketForStream; its fields are public and are set directly.
     */
    public static final class PTSStream {
        public Header[] headers;
        public InputStream istream;
        public HttpPost httpPost;
    }
    
}
