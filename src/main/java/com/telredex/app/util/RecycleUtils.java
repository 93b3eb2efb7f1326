/*
 * Walks a view tree depth first, clearing every background and detaching every ImageView's
 * drawable, then recycles the bitmap behind each BitmapDrawable. Anything else still holding that
 * bitmap can no longer draw it.
 */
package com.telredex.app.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets go of the drawables of a view tree that is no longer shown, recycling its images' bitmaps.
 */
public class RecycleUtils {

	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}
		root.setBackgroundDrawable(null);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			// AdapterView throws on removeAllViews, so its children are recycled but left
			// attached.
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
		if (root instanceof ImageView) {
			ImageView image = (ImageView) root;
			Drawable d = image.getDrawable();
			// The drawable is detached before its bitmap is recycled, so the view never draws a
			// recycled bitmap.
			image.setImageDrawable(null);
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				((BitmapDrawable) d).getBitmap().recycle();
			}
		}
	}
}
