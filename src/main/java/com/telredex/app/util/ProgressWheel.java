/*
 * Draws, in a square of the view's smaller side, a filled circle, a full rim, and a bar arc
 * sweeping clockwise from 12 o'clock over the progress degrees, with mText centered on top. Sizes
 * and colors come from the ProgressWheel styleable attributes, defaulting to 20 pixels and fixed
 * colors. setProgress may be called from any thread because it redraws through postInvalidate. In
 * DOWNLOADMODE it also rewrites the text as a percentage; in any other mode the text stays as the
 * layout set it.
 */
package com.telredex.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telredex.app.themebot.R;

/**
 * A circular progress bar: a rim with an arc of progress degrees (0..360) drawn over it, and the
 * percentage in its middle in DOWNLOADMODE.
 */
public class ProgressWheel extends View {

	private static final int SPINMODE = 0;
	public static final int DOWNLOADMODE = 1;

	private int mMode = SPINMODE;
	private int mProgress = 0;
	private int mBarWidth = 20;
	private int mRimWidth = 20;
	private int mTextSize = 20;
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mText = "";
	private final RectF mBounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		mBarWidth = (int) a.getDimension(R.styleable.ProgressWheel_barWidth, mBarWidth);
		mRimWidth = (int) a.getDimension(R.styleable.ProgressWheel_rimWidth, mRimWidth);
		mTextSize = (int) a.getDimension(R.styleable.ProgressWheel_textSize, mTextSize);
		mBarPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, 0xFF2A8BD4));
		mRimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, 0xFFDDDDDD));
		mCirclePaint.setColor(a.getColor(R.styleable.ProgressWheel_circleColor, Color.TRANSPARENT));
		mTextPaint.setColor(a.getColor(R.styleable.ProgressWheel_textColor, Color.BLACK));
		if (a.hasValue(R.styleable.ProgressWheel_text)) {
			mText = a.getString(R.styleable.ProgressWheel_text);
		}
		a.recycle();
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(mBarWidth);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(mRimWidth);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setMode(int mode) {
		mMode = mode;
		invalidate();
	}

	/**
	 * degrees of the full circle, 0..360.
	 */
	public void setProgress(int degrees) {
		mProgress = Math.max(0, Math.min(360, degrees));
		if (mMode == DOWNLOADMODE) {
			// Degrees become a rounded percentage: 180 gives 50%, and 100 gives 28% (27.8
			// rounded).
			mText = Math.round(mProgress * 100f / 360f) + "%";
		}
		postInvalidate();
	}

	public void recycle() {
		// Does not redraw; the cleared values show at the next draw.
		mProgress = 0;
		mText = "";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Strokes are centered on the bounds, so an inset of half the wider stroke plus one pixel
		// keeps them inside the view; widths of 20 give an inset of 11.
		float inset = Math.max(mBarWidth, mRimWidth) / 2f + 1;
		float size = Math.min(getWidth(), getHeight());
		mBounds.set(inset, inset, size - inset, size - inset);
		// A sweep of 360 closes the circle. mCirclePaint keeps the default fill style, so this
		// fills the circle, which stays transparent unless circleColor is set.
		canvas.drawArc(mBounds, 360, 360, false, mCirclePaint);
		canvas.drawArc(mBounds, 360, 360, false, mRimPaint);
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		// Adding a third of the text size to the baseline brings the text roughly to the vertical
		// middle; CENTER alignment centers it horizontally.
		canvas.drawText(mText, size / 2, size / 2 + mTextSize / 3f, mTextPaint);
	}
}
