/*
 * Keeps two static settings for the build tools: the aapt command to run, and the activity that
 * last registered itself to receive their progress.
 */
package com.telredex.app.ide;

import android.app.Activity;

import java.io.File;

/**
 * What the build tools share: where the aapt program is, and the activity that shows their
 * progress.
 */
public class G {

	/**
	 * aapt shipped in the app's files, else the one on the device's path.
	 */
	public static String AAPT_PATH = "aapt";

	private static Activity sCurrentActivity;

	/**
	 * Call this before any AAPT task runs. Until then AAPT_PATH is the bare name, and canExecute
	 * is also false when the file is absent.
	 */
	public static void fnInit(Activity activity) {
		File aapt = new File(activity.getFilesDir(), "aapt");
		AAPT_PATH = aapt.canExecute() ? aapt.getAbsolutePath() : "aapt";
	}

	/**
	 * The activity is held statically until it is replaced; ToolTask.onPostExecute reads it after
	 * each tool finishes.
	 */
	public static void fnSetCurrentActivity(Activity activity) {
		sCurrentActivity = activity;
	}

	public static Activity fnGetCurrentActivity() {
		return sCurrentActivity;
	}
}
