/*
 * Returns a new ARGB_8888 copy of the bitmap, drawn through a color matrix that scales red, green
 * and blue and shifts them by brightness; alpha and the input bitmap are left unchanged.
 */
package com.telredex.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageFilter {

	/**
	 * contrast 1 keeps the picture, brightness is added to each channel (-255..255).
	 */
	public static Bitmap changeBitmapContrastBrightness(Bitmap bmp, float contrast, float brightness) {
		// Each channel becomes contrast * in + brightness, clamped to 0..255: contrast 1.5 and
		// brightness -20 turn 100 into 130.
		ColorMatrix cm = new ColorMatrix(new float[] {
				contrast, 0, 0, 0, brightness,
				0, contrast, 0, 0, brightness,
				0, 0, contrast, 0, brightness,
				0, 0, 0, 1, 0 });
		Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(ret).drawBitmap(bmp, 0, 0, paint);
		return ret;
	}
}
