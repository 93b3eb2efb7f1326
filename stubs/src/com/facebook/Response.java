// Stand-in for the Facebook Android SDK 3.x (a sign-in service no registry serves): the answer to a Request.
package com.facebook;

public class Response {

    private final Request mRequest;
    private final String mError;

    Response(Request request, String error) {
        mRequest = request;
        mError = error;
    }

    public Request getRequest() {
        return mRequest;
    }

    public String getError() {
        return mError;
    }
}
