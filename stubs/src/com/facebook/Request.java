// Stand-in for the Facebook Android SDK 3.x (a sign-in service no registry serves): a Graph API
// request. Nothing is sent; running it answers its callback with a Response.
package com.facebook;

import android.os.Bundle;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    /**
     * Sends nothing, unlike the SDK, which calls the Graph API; returns an empty Response.
     */
    Response run() {
        return new Response();
    }

    void complete(Response response) {
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }
}
