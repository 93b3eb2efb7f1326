/*
 * Wraps a non-cancelable dialog that shows a progress wheel and a state text. showPopup must be
 * called first, because the other methods use the fields it sets. hide closes the dialog, and
 * recycle frees the wheel's resources.
 */
package com.telredex.app.themebot.popup;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.telredex.app.themebot.R;
import com.telredex.app.util.ProgressWheel;
import com.telredex.app.util.RecycleUtils;

public class ThemeUploadProgressDlg {

	private ProgressWheel mProgressWheel;
	private TextView mTextDownloadState;
	private Dialog mDialog;
	private Activity mActivity;
	
	public void showPopup(Activity activity) {
		mActivity = activity;
		mDialog = new Dialog(mActivity, R.style.CustomBlankDialog);
		mDialog.setContentView(R.layout.popup_theme_download_layout);
		mTextDownloadState = (TextView) mDialog.findViewById(R.id.download_text);
		mProgressWheel = (ProgressWheel) mDialog.findViewById(R.id.download_progress);
		mDialog.findViewById(R.id.desc_text).setVisibility(View.VISIBLE);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
        mProgressWheel.setMode(ProgressWheel.DOWNLOADMODE);
		mDialog.show();
	}
	
	public void setCurrentProgress(int value) {
		// Converts a percentage into the wheel's 0–360 range using float math and then truncates:
		// 50 gives 180, and 33 gives 118.8, stored as 118.
		int pTemp = (int) (value * 360.0F / 100.0F);

		mProgressWheel.setProgress(pTemp);
	}
	
	public void setProgressState(String state) {
		mTextDownloadState.setText(state);
	}

	public void hide() {
		mDialog.dismiss();
	}
	
	/**
	 * Exceptions here are swallowed, so a failed cleanup never reaches the caller. The null check
	 * guards only the wheel's own recycle call.
	 */
	public void recycle() {
		try {
			if(mProgressWheel != null)
				mProgressWheel.recycle();
			
			RecycleUtils.recursiveRecycle(mProgressWheel);
			
			System.gc();
		} catch (Exception e) {

		}
		
	}
}
