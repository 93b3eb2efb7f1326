/*
 * FrameLayout subclass with no behavior of its own. Its constructors chain down to the
 * three-argument form, so it can be built in code or inflated from XML.
 */
package com.telredex.app.themebot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ThemeUploadView extends FrameLayout {

	public ThemeUploadView(Context context) {
		this(context, null);
	}
	
	public ThemeUploadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ThemeUploadView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

}
