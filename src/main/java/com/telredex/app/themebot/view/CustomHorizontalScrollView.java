/*
 * Changes how a fling ends. While stopped, flings are dropped and the strip stays where the finger
 * left it. Once setInfo has given an item count and width, a fling snaps to an item edge instead
 * of coasting. The view also reports its height to the listener whenever a layout changes its
 * bounds.
 */
package com.telredex.app.themebot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip of equal items that can stop flinging (then a swipe moves one item at most)
 * and tells its listener its height once laid out.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public interface OnLayoutChangeListener {
		void OnLayoutView(int height);
	}

	private boolean mStopFling = false;
	private int mItemCount = 0;
	private int mItemWidth = 0;
	private OnLayoutChangeListener mLayoutListener;

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStopFling(boolean stop) {
		mStopFling = stop;
	}

	public void setInfo(int count, int itemWidth) {
		mItemCount = count;
		mItemWidth = itemWidth;
	}

	public void setOnLayoutChangedListener(OnLayoutChangeListener listener) {
		mLayoutListener = listener;
	}

	@Override
	public void fling(int velocityX) {
		if (mStopFling) {
			return;
		}
		if (mItemWidth > 0 && mItemCount > 0) {
			// Takes the item under the left edge, adds one for a positive velocity, and clamps the
			// result to the items. With width 300 and scrollX 650 that is item 2, or 3 for a
			// positive velocity, so the strip scrolls to 600 or 900 when there are at least four
			// items.
			int page = getScrollX() / mItemWidth + (velocityX > 0 ? 1 : 0);
			smoothScrollTo(Math.max(0, Math.min(mItemCount - 1, page)) * mItemWidth, 0);
			return;
		}
		super.fling(velocityX);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && mLayoutListener != null) {
			mLayoutListener.OnLayoutView(b - t);
		}
	}
}
