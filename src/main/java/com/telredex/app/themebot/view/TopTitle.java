/*
 * Title bar that inflates its layout and shows a title given as a string or a string resource. An
 * optional back button closes a given activity.
 */
package com.telredex.app.themebot.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telredex.app.themebot.R;

public class TopTitle extends FrameLayout {

	private Context mContext;
	private TextView mTextTitle;
	private Button mBtnBack;

	public TopTitle(Context context) {
		this(context, null);
	}
	
	public TopTitle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TopTitle(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		
		LayoutInflater.from(mContext).inflate(R.layout.view_top_title, this);
		
		mTextTitle = (TextView)findViewById(R.id.title_text);
		mBtnBack = (Button)findViewById(R.id.title_back_btn);
	}

	public void setTitle(String title) {
		mTextTitle.setText(title);
	}
	
	/**
	 * res is a string resource id, passed to TextView's int overload of setText.
	 */
	public void setTitleRes(int res) {
		mTextTitle.setText(res);
	}

	/**
	 * The button is shown and wired only after this call. The listener holds the activity and
	 * finishes it on tap.
	 */
	public void showBackButton(final Activity activity) {
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}
