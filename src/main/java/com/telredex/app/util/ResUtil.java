/*
 * Builds a three-state StateListDrawable from separate drawables.
 */
package com.telredex.app.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ResUtil {

	/**
	 * A selector showing pressed while pressed, selected while selected, and normal otherwise.
	 */
	public static StateListDrawable createDrawableSelector(Drawable normal, Drawable pressed, Drawable selected) {
		StateListDrawable selector = new StateListDrawable();
		// States are matched in the order added, so pressed wins when both pressed and selected
		// hold. The empty state set matches anything, so it must come last.
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[] { android.R.attr.state_selected }, selected);
		selector.addState(new int[] {}, normal);
		return selector;
	}
}
