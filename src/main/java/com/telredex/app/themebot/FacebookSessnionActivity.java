/*
 * Opens a Facebook session for reading as soon as the activity is created, then shares through
 * ShareApps once the session holds a publish permission. The status callback sends each opened
 * session to postMessage, which either asks for publish permissions or shares and finishes.
 * onActivityResult hands login and permission results to the active session, and
 * onSaveInstanceState stores the session in the saved state.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.Session;
import com.facebook.SessionState;
import com.telredex.app.util.ShareApps;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class FacebookSessnionActivity extends Activity {
	
	private String strAppId = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * Called on session state changes; only an opened session leads anywhere, and a closed one is
	 * ignored.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				postMessage(session);
			} else if (session.isClosed()) {
			}
		}
	}
	private Session.StatusCallback mFacebookstatusCallback = new SessionStatusCallback();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.telredex.app.themebot", PackageManager.GET_SIGNATURES);
			for(Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		}
		catch (PackageManager.NameNotFoundException e) {}
		catch (NoSuchAlgorithmException e) {}
		// The session is made active so that onActivityResult and onSaveInstanceState can reach it
		// through getActiveSession.
		Session session = new Session.Builder(this).setApplicationId(strAppId).build();
		Session.setActiveSession(session);
		Session.OpenRequest request = new Session.OpenRequest(this).setCallback(mFacebookstatusCallback);
		session.openForRead(request);

		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Either publish_stream or publish_actions counts as enough. Without either, an opened session
	 * asks for both; with one, it shares and closes this activity.
	 */
	private void postMessage(Session session) {

		List<String> PERMISSIONS = Arrays.asList("publish_stream", "publish_actions");

	    List<String> sessionPermission = session.getPermissions();
		boolean bFindPer = false;

		for (String scr : sessionPermission) {
			if(scr.equals("publish_actions")) {
				bFindPer = true;
			}
			if ( scr.equals("publish_stream")) {
				bFindPer = true;
			}
		}
	    if (session.isOpened() || session.isClosed() ) {

			if(session.isOpened() && !bFindPer) {
				if (session != null) {
					Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
					session.requestNewPublishPermissions(reauthRequest);
				}
			} else if(session.isOpened() && bFindPer) {
				ShareApps.shareFacebook(session, this);
				finish();
			}
	    }
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Exceptions here, such as when there is no active session, are swallowed so the
			// superclass still gets the result.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} catch( Exception e ) {}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
