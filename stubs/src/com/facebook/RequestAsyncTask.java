// Stand-in for the Facebook Android SDK 3.x (a sign-in service no registry serves): runs a Request
// off the UI thread and hands its Response to the request's callback.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private final Request mRequest;

    public RequestAsyncTask(Request request) {
        mRequest = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return mRequest.run();
    }

    @Override
    protected void onPostExecute(Response response) {
        mRequest.complete(response);
    }
}
