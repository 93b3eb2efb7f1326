/*
 * Slides a panel vertically by its set height. show makes it visible and animates it up from one
 * height below; hide animates it back down and sets it GONE straight away. mOpen records which of
 * the two came last: hide does nothing when closed, and show always restarts.
 */
package com.telredex.app.themebot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A panel that slides up from the bottom of its parent: show() slides it in, hide() slides it
 * out and is closed at once.
 */
public class SlidingAnimationView extends FrameLayout {

	private static final long DURATION = 300;

	private boolean mOpen = false;
	private int mHeight = 0;

	public SlidingAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The panel's height in pixels; show() and hide() slide it by that much.
	 */
	public void setHeight(int height) {
		mHeight = height;
		// Before the view has layout params, only the slide distance is kept and its own height
		// comes from the layout.
		if (getLayoutParams() != null) {
			getLayoutParams().height = height;
			requestLayout();
		}
	}

	public void show() {
		mOpen = true;
		setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(0, 0, mHeight, 0);
		animation.setDuration(DURATION);
		startAnimation(animation);
	}

	public void hide() {
		if (!mOpen) {
			return;
		}
		mOpen = false;
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, mHeight);
		animation.setDuration(DURATION);
		startAnimation(animation);
		setVisibility(View.GONE);
	}

	public boolean isOpen() {
		return mOpen;
	}
}
