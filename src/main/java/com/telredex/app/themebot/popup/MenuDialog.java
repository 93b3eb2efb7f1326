/*
 * Static helpers that build small styled dialogs and report the user's choice as an int through
 * OnClickListener. Each builder inflates a layout, fills texts from string resource ids and wires
 * two views to call the listener if present and then cancel the dialog. Touching outside the
 * dialog cancels it without any callback.
 */
package com.telredex.app.themebot.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telredex.app.themebot.R;

public class MenuDialog{
	/**
	 * Values overlap across groups, for example RESULT_YES equals PHOTO_ALBUM, so the meaning of a
	 * code depends on which dialog reported it.
	 */
	public static int PHOTO_ALBUM = 0;
	public static int CAMERA = 1;
	public static int CHANGE_POSITION = 2;
	public static int DELETE_PICTURE = 3;
	public static int UNSELECTED = 4;
	public static int SELECTED = 5;
	
	public static int RESULT_YES = 0;
	public static int RESULT_NO = 1;
	
	
	public static void showThemeUploadCompleteDlg(Context context, final String codeNumber) {
			
	}
	
	/**
	 * title, textBeforeId and textAfterId are string resource ids; tapping txt_before reports
	 * UNSELECTED and txt_after reports SELECTED.
	 */
	public static void showChangeImageDlg(Context context, int title, int textBeforeId, int textAfterId, final OnClickListener listener){	
		final Dialog dlg = new Dialog(context, R.style.dialog);
		dlg.setContentView(R.layout.popup_menu_change_image);
		((TextView)dlg.findViewById(R.id.title)).setText(title);
		((TextView)dlg.findViewById(R.id.txt_before)).setText(textBeforeId);
		dlg.findViewById(R.id.txt_before).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.OnClicked(UNSELECTED);
				}
				dlg.cancel();
			}
		});
		((TextView)dlg.findViewById(R.id.txt_after)).setText(textAfterId);
		dlg.findViewById(R.id.txt_after).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.OnClicked(SELECTED);
				}
				dlg.cancel();
			}
		});
		// An outside touch cancels the dialog without calling the listener.
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}
	
	/**
	 * All int arguments are string resource ids; the yes button reports RESULT_YES and the no
	 * button reports RESULT_NO.
	 */
	public static void showBaseDialog(Context context, int title, int btnYes, int btnNo, final OnClickListener listener){
		final Dialog dlg = new Dialog(context, R.style.dialog);
	
		dlg.setContentView(R.layout.dialog_two_btn_notitle);
		((TextView)dlg.findViewById(R.id.title)).setText(title);
		((TextView)dlg.findViewById(R.id.btn_yes)).setText(btnYes);
		dlg.findViewById(R.id.btn_yes).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.OnClicked(RESULT_YES);
				}
				dlg.cancel();
			}
		});
		((TextView)dlg.findViewById(R.id.btn_no)).setText(btnNo);
		dlg.findViewById(R.id.btn_no).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.OnClicked(RESULT_NO);
				}
				dlg.cancel();
			}
		});
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}
	
	/**
	 * what carries one of the constants above, which depends on the dialog that raised it.
	 */
	public interface OnClickListener{
		public void OnClicked(int what);
	}
	
}
