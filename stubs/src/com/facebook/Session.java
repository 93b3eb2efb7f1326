// Stand-in for the Facebook Android SDK 3.x (a sign-in service no registry serves). It signs in no
// one: opening succeeds at once on this device, and permissions asked for are granted, so the
// app's share flow runs to its end without Facebook's servers.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final String mApplicationId;
    private final List<String> mPermissions = new ArrayList<String>();
    private SessionState mState = SessionState.CREATED;
    private StatusCallback mCallback;

    private Session(String applicationId) {
        mApplicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString("com.facebook.sdk.Session.applicationId", session.mApplicationId);
            bundle.putString("com.facebook.sdk.Session.state", session.mState.name());
        }
    }

    /**
     * Opens at once with no login screen and no OPENING state, unlike the SDK, which waits for its
     * login activity's result.
     */
    public void openForRead(OpenRequest request) {
        mCallback = request.callback;
        setState(SessionState.OPENED);
    }

    /**
     * Grants every permission at once, with no dialog, unlike the SDK.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        mPermissions.addAll(request.permissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Always false, unlike the SDK, which consumes its own login results.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    private void setState(SessionState state) {
        mState = state;
        if (mCallback != null) {
            mCallback.call(this, state, null);
        }
    }

    public static class Builder {
        private String mApplicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(mApplicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }
}
