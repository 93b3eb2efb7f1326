/*
 * Starts an ACTION_VIEW intent for the URL and swallows any failure to start it, so the caller
 * never learns whether the link opened.
 */
package com.telredex.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link (http, market://, pts://) in whatever app handles it.
 */
public class BrowserUtil {

	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an activity needs a new task, or
		// startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// no app handles the link
			e.printStackTrace();
		}
	}
}
