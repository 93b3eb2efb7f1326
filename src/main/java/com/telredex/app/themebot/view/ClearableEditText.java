/*
 * A plain EditText offering only the constructor that layouts inflate with; it adds no behavior of
 * its own.
 */
package com.telredex.app.themebot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The upload screen's theme name field.
 */
public class ClearableEditText extends EditText {

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
