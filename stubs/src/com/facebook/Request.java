// Stand-in for the Facebook Android SDK 3.x (a sign-in service no registry serves): a Graph API
// request. Nothing is sent; running it answers its callback with a Response naming the post.
package com.facebook;

import android.os.Bundle;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    Response run() {
        return new Response(this, mSession != null && mSession.isOpened() ? null : "session is not open");
    }

    void complete(Response response) {
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    public String getGraphPath() {
        return mGraphPath;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public HttpMethod getHttpMethod() {
        return mHttpMethod;
    }
}
