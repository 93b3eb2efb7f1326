/*
 * Forwards reads to the MotionEvent it holds, without copying it. getAction returns the unmasked
 * action, so for a second finger's down or up the pointer index is still in the upper bits.
 */
package com.telredex.app.themebot.gallery;

import android.view.MotionEvent;

/**
 * The touch event as FrameEditView reads it: the first pointer without an index, any pointer
 * with one.
 */
public class WrapMotionEvent {

	private final MotionEvent mEvent;

	private WrapMotionEvent(MotionEvent event) {
		mEvent = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return mEvent.getAction();
	}

	public float getX() {
		return mEvent.getX();
	}

	public float getX(int pointerIndex) {
		return mEvent.getX(pointerIndex);
	}

	public float getY() {
		return mEvent.getY();
	}

	public float getY(int pointerIndex) {
		return mEvent.getY(pointerIndex);
	}

	public int getPointerCount() {
		return mEvent.getPointerCount();
	}
}
