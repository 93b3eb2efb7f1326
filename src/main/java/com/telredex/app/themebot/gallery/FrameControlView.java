/*
 * Lays out an editable photo-collage frame: a background container scaled to fit a fixed design
 * frame, holding one FrameEditView cell per FrameInfo entry, with an optional grid-line overlay
 * underneath and an optional foreground overlay on top. setFrameInfo builds everything and reads
 * getWidth and getHeight, so scaling and padding only apply if the view is already measured;
 * setFrameSize and setLineImage take effect only when called before it. Dragging a cell passes
 * through onLongPressed, onImageMoved and onTouchedUp, which share mTempLayoutParams and
 * mMovePosition and end by swapping the images of two cells. Tapping a cell opens a menu that
 * records mCurrentSelectViewPos and forwards requests to OnMenuClickListener; setImageFilePath and
 * the brightness methods then act on that stored position. saveData and loadData keep each cell's
 * path, matrix and brightness as table rows matched to cells by order.
 */
package com.telredex.app.themebot.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.telredex.app.themebot.R;
import com.telredex.app.themebot.data.EditImageDB;
import com.telredex.app.util.Analytics;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.RecycleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FrameControlView extends RelativeLayout {

	/**
	 * Container for every cell, the line overlay and the foreground; it is the view rendered by
	 * getCaptureImage.
	 */
	private RelativeLayout mBackGroundImageView;
	private ImageView mForeGroundImageView;
	/**
	 * Set only by setLineImage and kept across setFrameInfo calls, where it is re-added to each
	 * new container below the cells.
	 */
	private RelativeLayout mLineImageView;

	/**
	 * Cell rectangles in design units; mFrameEditView and mFrameLayoutParams are parallel arrays
	 * where index i is the same cell.
	 */
	private FrameInfo[] mFrameInfo;

	private FrameEditView[] mFrameEditView;

	/**
	 * Index of the cell under a dragged image, or -1; written in onImageMoved, read and cleared in
	 * onTouchedUp.
	 */
	private int mMovePosition = -1;

	/**
	 * Design-to-pixel scale; it keeps its previous value (initially 1) when setFrameInfo runs
	 * before the view has a size.
	 */
	private float mRatio = 1;

	/**
	 * Design frame size, in the same units as the FrameInfo fields.
	 */
	private int FRAME_WIDTH = 800;
	private int FRAME_HEIGHT = 1200;

	private boolean mResetSize = false;
	private boolean mResetFrameSize = false;

	/**
	 * A cell in design units: sx and sy are its top-left corner; pt is handed to setPoint together
	 * with the scale ratio.
	 */
	public static class FrameInfo {
		public float sx;
		public float sy;
		public int width;
		public int height;
		public Point[] pt;
	}

	/**
	 * Array position of the cell the menu last acted on; -1 until a menu button or
	 * setSelectPosition sets it.
	 */
	private int mCurrentSelectViewPos = -1;
	/**
	 * When true, the frame is fitted by width and all leftover height goes to the bottom padding.
	 */
	private boolean mbTopPaddingZero = false;
	private OnMenuClickListener mMenuClickListener;
	private Context mContext;
	/**
	 * One fill-parent params object shared by the container, line and foreground views.
	 */
	private RelativeLayout.LayoutParams mForegroundLayoutParams;
	/**
	 * Scaled home rectangle of each cell; dragging never edits these, so a dropped cell can
	 * animate back to them.
	 */
	private RelativeLayout.LayoutParams[] mFrameLayoutParams;
	/**
	 * Single params object for the cell being dragged; it is created only in onLongPressed, so the
	 * move and release handlers rely on a long press having come first.
	 */
	private RelativeLayout.LayoutParams mTempLayoutParams;

	public FrameControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setOnMenuClickListener(OnMenuClickListener l) {
		mMenuClickListener = l;
	}

	public FrameControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mForegroundLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setBackgroundColor(Color.WHITE);
	}

	public FrameControlView(Context context) {
		this(context, null);
	}


	public void reset() {

	}

	public void setMarginTopZero(boolean bZero) {
		mbTopPaddingZero = bZero;
	}

	/**
	 * Only read when setFrameInfo computes the ratio, so it has no effect on views already laid
	 * out.
	 */
	public void setFrameSize(int w, int h) {
		FRAME_WIDTH = w;
		FRAME_HEIGHT = h;
	}

	/**
	 * A null bitmap leaves any earlier line view in place.
	 */
	public void setLineImage(Bitmap bm) {
		if(bm != null) {
			mLineImageView = new RelativeLayout(getContext());
			mLineImageView.setBackgroundDrawable(BitmapHelper.bitmapTodrawable(mContext, bm));
		}
	}

	/**
	 * Weak references to every cell created across all setFrameInfo calls, so recycle can reach
	 * cells from earlier layouts; only recycle empties it.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	public void setFrameInfo(Bitmap mBackBitmap, Bitmap foregroundbg, FrameInfo[] frameInfo, String[] filePath) {
		// Detaches the previous container from this view.
		removeAllViews();
		// The old container lets go of the line and foreground views, which may be added again.
		if(mBackGroundImageView != null) {
			mBackGroundImageView.removeAllViews();
		}

		mBackGroundImageView = new RelativeLayout(getContext());
		if(mBackBitmap != null) {
			Drawable d = BitmapHelper.bitmapTodrawable(mContext, mBackBitmap);
			mBackGroundImageView.setBackgroundDrawable(d);
		} else {
			mBackGroundImageView.setBackgroundColor(getResources().getColor(android.R.color.white));
		}

		// With a null frameInfo the previous arrays are kept, and their cells, released by the old
		// container above, are added to the new one further down.
		if(frameInfo != null) {
			mFrameInfo = frameInfo;

			mFrameEditView = new FrameEditView[frameInfo.length];

			mFrameLayoutParams = new RelativeLayout.LayoutParams[frameInfo.length];

			for(int i = 0; i < frameInfo.length; i ++) {
				mFrameEditView[i] = new FrameEditView(getContext());
				// The menu handlers find a cell's array position by this index.
				mFrameEditView[i].setIdx(i);
				mFrameLayoutParams[i] = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				try {
					mRecycleList.add(new WeakReference<View>(mFrameEditView[i]));
				} catch(Exception e) {
					//no-op
				}

				mFrameEditView[i].setOnImageMoveListener(new FrameEditView.OnImageMoveListener() {
					@Override
					public void onImageMoved(float gX, float gY, float mX, float mY, FrameEditView view) {

						// The dragged cell moves; every other cell is hit-tested with the finger
						// position in its own coordinates.
						for(int i =  0; i < mFrameEditView.length; i ++) {
							if(mFrameEditView[i].equals(view)) {
								// mX and mY are added onto the margins, so the drag offset builds
								// up over successive events.
								mTempLayoutParams.leftMargin += mX;
								mTempLayoutParams.topMargin += mY;

								mFrameEditView[i].setLayoutParams(mTempLayoutParams);
								invalidate();
							} else {
								// Converts to the cell's local space, e.g. gX 300 with a home
								// leftMargin of 250 gives adjX 50.
								float adjX = gX - mFrameLayoutParams[i].leftMargin;
								float adjY = gY - mFrameLayoutParams[i].topMargin;

                                // mMovePosition ends as the first cell in array order that the
                                // finger is over, or -1 when it is over none.
                                final boolean movedIn = mFrameEditView[i].isMovedIn(adjX, adjY);
                                if(movedIn) {
									mMovePosition = i;

									if(!mFrameEditView[i].isMaskImageShow()) {
										mFrameEditView[i].setMaskImageState(true);
									}
									// Returning here skips testing later cells, so their mask
									// state is left as it was.
									return;
								} else {
									mMovePosition = -1;

									if(mFrameEditView[i].isMaskImageShow()) {
										mFrameEditView[i].setMaskImageState(false);
									}
								}
							}
						}
					}

					@Override
					public void onLongPressed(Bitmap b, FrameEditView view) {
						for(int i = 0; i < mFrameEditView.length; i ++) {
							if(mFrameEditView[i].equals(view)) {
								// Copies the home rectangle into new params so the drag never
								// changes mFrameLayoutParams.
								mTempLayoutParams = new RelativeLayout.LayoutParams(
										mFrameLayoutParams[i].width, mFrameLayoutParams[i].height);
								mTempLayoutParams.leftMargin = mFrameLayoutParams[i].leftMargin;
								mTempLayoutParams.topMargin = mFrameLayoutParams[i].topMargin;
								bringChildToFront(mFrameEditView[i]);
								if(mForeGroundImageView != null) {
									bringChildToFront(mForeGroundImageView);
								}
								break;
							}
						}
					}

					@Override
					public void onTouchedUp(FrameEditView view) {
						for(int i =  0; i < mFrameEditView.length; i ++) {
							if(mFrameEditView[i].equals(view)) {
								// Captured as final values because the animation reads them on
								// later frames.
								final int pos = i;
								final int fromX = mTempLayoutParams.leftMargin;
								final int fromY = mTempLayoutParams.topMargin;
								Animation a = new Animation() {
									@Override
									protected void applyTransformation(float interpolatedTime, Transformation t) {
										// From the drop point; when interpolatedTime reaches 1, the
										// margins equal the frame's home margins.
										mTempLayoutParams.leftMargin = (int) (fromX + (mFrameLayoutParams[pos].leftMargin - fromX) * interpolatedTime);
										mTempLayoutParams.topMargin = (int) (fromY + (mFrameLayoutParams[pos].topMargin - fromY) * interpolatedTime);
										mFrameEditView[pos].setLayoutParams(mTempLayoutParams);
									}
								};
								mFrameEditView[pos].startAnimation(a);

								// dropped onto another frame: swap the two images
								if(mMovePosition != -1) {
									// Both paths are copied before either cell is reset; a null
									// path stays null, e.g. cell 0 with "a" and cell 2 with "b"
									// end as "b" and "a".
									String filePath1 = null;
									if(mFrameEditView[mMovePosition].getFilePath() != null) {
										filePath1 = new String(mFrameEditView[mMovePosition].getFilePath());
									}
									String filePath2 = null;
									if(mFrameEditView[pos].getFilePath() != null) {
										filePath2 = new String(mFrameEditView[pos].getFilePath());
									}
									mFrameEditView[mMovePosition].resetFilePath(filePath2);
									mFrameEditView[pos].resetFilePath(filePath1);
									// Cleared so the next release does not swap again.
									mMovePosition = -1;
								}
							}
						}
					}

					@Override
					public void onClicked(FrameEditView view) {
						// Centre of the cell in container coordinates, from its current margins
						// plus half its size; the menu is centred there.
						LayoutParams lp = (LayoutParams) view.getLayoutParams();
						final int sX = lp.leftMargin + view.getWidth() / 2;
						final int sY = lp.topMargin + view.getHeight() / 2;

						showPopup(sX, sY, view, view.getIdx());
					}
				});
			}
		}

		if(foregroundbg != null) {
			mForeGroundImageView = new ImageView(getContext());
			mForeGroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mForeGroundImageView.setImageBitmap(foregroundbg);

		}

		if(mBackGroundImageView != null) {
			addView(mBackGroundImageView, mForegroundLayoutParams);
		}

		if(mLineImageView != null) {
			mBackGroundImageView.addView(mLineImageView, mForegroundLayoutParams);
		}

		{
			// Skipped while the view is unmeasured, leaving mRatio and the padding as they were.
			int w = getWidth();
			int h = getHeight();
			if(w > 0 && h > 0) {
				final float w_ratio = (float)getWidth() / (float)FRAME_WIDTH;
				final float h_ratio = (float)getHeight() / (float)FRAME_HEIGHT;

				// The smaller ratio fits both sides: a 400x900 view with an 800x1200 frame gives
				// 0.5 and 0.75, so 0.5, gW 0 and gH (900-600)/2 = 150 top and bottom.
				if(w_ratio < h_ratio) {
					mRatio = w_ratio;
				} else {
					mRatio = h_ratio;
				}

				// With this set, the 400x900 example gets 0 top padding and 300 bottom; if the
				// width ratio is the larger one, gH comes out negative.
				if(mbTopPaddingZero) {
					mRatio = w_ratio;
				}

				int gW = (int)((getWidth() - mRatio * FRAME_WIDTH) / 2);
				int gH = (int)((getHeight() - mRatio * FRAME_HEIGHT) / 2);

				if(mbTopPaddingZero) {
					setPadding(gW, 0, gW, gH*2);
				} else {
					setPadding(gW, gH, gW, gH);
				}

			}
		}

		{
			// Walks the three parallel arrays in step, which relies on them having the same length
			// as when built from one frameInfo.
			int nCount = 0;

			if(mFrameInfo != null) {

				for(FrameInfo i : mFrameInfo) {
					// For example, sx 100 at ratio 0.5 gives a leftMargin of 50.
					mFrameLayoutParams[nCount].leftMargin = (int)(i.sx * mRatio);
					mFrameLayoutParams[nCount].topMargin = (int)(i.sy * mRatio);
					mFrameLayoutParams[nCount].width = (int)(i.width * mRatio);
					mFrameLayoutParams[nCount].height = (int)(i.height * mRatio);

					mFrameEditView[nCount].setPoint(i.pt, mRatio);
					// Gets the unscaled design size; it comes back through getImageWidth and
					// getImageHeight for onOpenCamera.
					mFrameEditView[nCount].setImageSize(i.width, i.height);

					// Cells are added in array order, so a later cell draws above an earlier one
					// where they overlap.
					mBackGroundImageView.addView(mFrameEditView[nCount], mFrameLayoutParams[nCount]);
					nCount ++;
				}

			}

			// Added last so the foreground draws over every cell.
			if(mForeGroundImageView != null) {
				mBackGroundImageView.addView(mForeGroundImageView, mForegroundLayoutParams);
			}
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}


	public interface OnMenuClickListener {
		public void onOpenCamera(int w, int h, int position);
		public void onOpenGallery(int maxFileCount);

		public void onOpenImageFilter(int idx);
		public void onHideImageFilter();
	}

	/**
	 * Last slider value; it is pushed to the cell only when the slider is released.
	 */
	private float mBrightnessValue = 1;

	private void showImageFilterPopup(final int sX, final int sY, final FrameEditView view, int idx) {
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.popup_image_effect, null);

		final PopupWindow pw = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		pw.setOutsideTouchable(true);
		pw.setBackgroundDrawable(new BitmapDrawable());

		int width = getWidth();
		int height = getHeight();

		int popupWindowWidth = PxFromDp(280);
		int popupWindowHeight = PxFromDp(100);

		int nX = sX - popupWindowWidth / 2;
		int nY = sY - popupWindowHeight / 2;

		// Keeps a 30px gap from each edge; if the view is narrower than the popup plus 60, the
		// right-edge check runs last and wins.
		if(nX < 30) {
			nX = 30;
		}
		if(nX + popupWindowWidth + 30 > width) {
			nX = width - popupWindowWidth - 30;
		}
		if(nY < 30) {
			nY = 30;
		}
		if(nY + popupWindowHeight + 30 > height) {
			nY = height - popupWindowHeight - 30;
		}

		SeekBar seekBrightness = (SeekBar) content.findViewById(R.id.seek_bright);

		// Inverse of the slider mapping at a scale of 5.1 per step: brightness 51 becomes 51 / 5.1
		// + 50 = progress 60.
		int progress = (int)(view.getBrightnessValue() / ((float)255 / (float)(50))) + 50;

		seekBrightness.setProgress(progress);

		seekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				view.setBrightness(mBrightnessValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 50 maps to 0 and each step adds 5.1, so progress 60 gives 51.
				mBrightnessValue = (progress - 50)  * ((float)255 / (float)(50));
			}
		});

		content.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();

			}
		});

		pw.showAtLocation(this, Gravity.TOP|Gravity.LEFT, nX, nY);
	}


	private void showPopup(final int sX, final int sY, final FrameEditView view, final int idx) {
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.menu_select_image, null);

		final PopupWindow pw = new PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		OnClickListener btnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();
				if(id == R.id.btn_camera) {
					Analytics.send(mContext, "edit_use_camera", "");
					if(mMenuClickListener != null) {
						// Matches by idx; because setIdx(i) was used, this finds position i.
						for(int i = 0; i < mFrameEditView.length; i ++) {
							if(mFrameEditView[i].getIdx() == view.getIdx()) {
								mCurrentSelectViewPos = i;
							}
						}
						// Uses the position just stored, so it resets the tapped cell.
						resetBrightness();
						mMenuClickListener.onHideImageFilter();
						mMenuClickListener.onOpenCamera(view.getImageWidth(), view.getImageHeight(), mCurrentSelectViewPos);
					}
				} else if(id == R.id.btn_gallery) {
					Analytics.send(mContext, "edit_use_gallery", "");
					if(mMenuClickListener != null) {
						// Counts cells without an image, with a minimum of 1, e.g. 4 cells with 1
						// filled allow 3 picks, and a full frame still allows one.
						int count = 0;
						for(int i = 0; i < mFrameEditView.length; i ++) {
							if(!mFrameEditView[i].isHaveFilePath()) {
								count ++;
							}
							if(mFrameEditView[i].getIdx() == view.getIdx()) {
								mCurrentSelectViewPos = i;
							}
						}
						if(count == 0) {
							count = 1;
						}
						resetBrightness();
						mMenuClickListener.onHideImageFilter();
						mMenuClickListener.onOpenGallery(count);
					}
				} else if(id == R.id.btn_delete) {
					for(int i = 0; i < mFrameEditView.length; i ++) {
						if(mFrameEditView[i].getIdx() == view.getIdx()) {
							mCurrentSelectViewPos = i;
						}
					}

					// Clears the image; the listener is only told to hide the filter.
					view.setImagePath(null);
					if(mMenuClickListener != null) {
						mMenuClickListener.onHideImageFilter();
					}
				} else if(id == R.id.btn_image_effect) {
					for(int i = 0; i < mFrameEditView.length; i ++) {
						if(mFrameEditView[i].getIdx() == view.getIdx()) {
							mCurrentSelectViewPos = i;
						}
					}
					if(mMenuClickListener != null) {
						mMenuClickListener.onOpenImageFilter(idx);
					}
				}

				// Every button closes the menu, including when no listener is set.
				pw.dismiss();
			}
		};

		content.findViewById(R.id.btn_camera).setOnClickListener(btnClickListener);
		content.findViewById(R.id.btn_gallery).setOnClickListener(btnClickListener);

		// Delete and effect are offered only for a cell that has an image; otherwise they are
		// hidden and the gallery button gets the bottom-edge background.
		if(view.isHaveFilePath()) {
			content.findViewById(R.id.btn_delete).setOnClickListener(btnClickListener);
			content.findViewById(R.id.btn_image_effect).setOnClickListener(btnClickListener);
		} else {
			content.findViewById(R.id.btn_image_effect).setVisibility(View.GONE);
			content.findViewById(R.id.btn_delete).setVisibility(View.GONE);
			content.findViewById(R.id.btn_gallery).setBackgroundResource(R.drawable.edit_select_popup_bot);
		}

		pw.setOutsideTouchable(true);
		pw.setBackgroundDrawable(new BitmapDrawable());

		int width = getWidth();
		int height = getHeight();

		int popupWindowWidth = PxFromDp(100);
		int popupWindowHeight = PxFromDp(100);

		int nX = sX - popupWindowWidth / 2;
		int nY = sY - popupWindowHeight / 2;

		if(nX < 30) {
			nX = 30;
		}
		if(nX + popupWindowWidth + 30 > width) {
			nX = width - popupWindowWidth - 30;
		}
		if(nY < 30) {
			nY = 30;
		}
		if(nY + popupWindowHeight + 30 > height) {
			nY = height - popupWindowHeight - 30;
		}

		pw.showAtLocation(this, Gravity.TOP|Gravity.LEFT, nX, nY);
	}

	/**
	 * The first path always goes to the selected cell, even if it already had one; further paths
	 * fill empty cells from there to the end, then wrap to earlier cells. With 4 cells, cell 2
	 * selected, cells 0 and 3 empty and paths a, b, c: cell 2 gets a, cell 3 gets b, cell 0 gets
	 * c.
	 */
	public void setImageFilePath(String[] filePath) {
		if(filePath != null && mCurrentSelectViewPos != -1) {
			int nCount = 1;
			mFrameEditView[mCurrentSelectViewPos].setImagePath(filePath[0]);

			int i;
			for(i = mCurrentSelectViewPos; i < mFrameEditView.length;  i++) {
				if(!mFrameEditView[i].isHaveFilePath()) {

					// Searches from nCount for the first non-null entry and gives it to this empty
					// cell.
					for(int j = nCount; j < filePath.length;j ++) {
						if(filePath[j] != null) {
							mFrameEditView[i].setImagePath(filePath[j]);
							nCount ++;
							break;
						}
					}
				}
			}

			for(i = 0; i < mCurrentSelectViewPos; i ++) {
				if(!mFrameEditView[i].isHaveFilePath()) {

					for(int j = nCount; j < filePath.length;j ++) {
						if(filePath[j] != null) {
							mFrameEditView[i].setImagePath(filePath[j]);
							nCount ++;
							break;
						}
					}
				}
			}

		}
	}

	public void hideLine() {
		if(mLineImageView != null) {
			mLineImageView.setVisibility(View.INVISIBLE);
		}
	}

	public void showLine() {
		if(mLineImageView != null) {
			mLineImageView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Truncates toward zero, e.g. 100dp at density 2.0 gives 200px.
	 */
	public int PxFromDp(float dp) {
		return (int) (dp * mContext.getResources().getDisplayMetrics().density);
	}

	/**
	 * The cache holds the container as drawn, with the line overlay unless hideLine ran first; it
	 * stays until resetCaptureImage destroys it.
	 */
	public Bitmap getCaptureImage() {
		mBackGroundImageView.buildDrawingCache();
		Bitmap bm = mBackGroundImageView.getDrawingCache();

		return bm;
	}

	public void resetCaptureImage() {
		mBackGroundImageView.destroyDrawingCache();
	}

	/**
	 * Exceptions are printed and swallowed, so a failure partway leaves later views unrecycled.
	 */
	public void recycle() {
		try {
			if(mFrameEditView != null) {
				for(int i = 0; i < mFrameEditView.length; i ++) {
					mFrameEditView[i].recycle();
					RecycleUtils.recursiveRecycle(mFrameEditView[i]);
					// Nulling each entry means later calls that index mFrameEditView must not
					// follow recycle.
					mFrameEditView[i] = null;
				}
			}

			RecycleUtils.recursiveRecycle(mBackGroundImageView);
			RecycleUtils.recursiveRecycle(mForeGroundImageView);
			RecycleUtils.recursiveRecycle(mLineImageView);

			for(WeakReference<View> _v : mRecycleList) {
				RecycleUtils.recursiveRecycle(_v.get());
			}

			mRecycleList.clear();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole table with one row per cell in array order; empty cells are written with
	 * a null path.
	 */
	public void saveData(String tableName) {
		if(mFrameEditView != null) {
			EditImageDB db = new EditImageDB(mContext);
			db.deleteAll(tableName);
			for(int i = 0; i < mFrameEditView.length; i ++) {
				EditImageDB.ItemRow row = db.new ItemRow();
				String filePath = mFrameEditView[i].getFilePath();
				float[] data = mFrameEditView[i].getMatrixData();

				row.matrix = data;
				row.path = filePath;
				row.brightness = mFrameEditView[i].getBrightnessValue();
				db.insert(row, tableName);
			}
			db.close();
		}
	}

	public void loadData(String tableName) {
		if(mFrameEditView != null) {
			EditImageDB db = new EditImageDB(mContext);
			ArrayList<EditImageDB.ItemRow> itemArray = db.getAll(tableName);

			// Rows are applied only when their count matches the cells, matched by position; a row
			// with a null path leaves its cell as it is.
			if(itemArray.size() == mFrameEditView.length) {
				for(int i = 0; i < mFrameEditView.length; i ++) {
					EditImageDB.ItemRow row = itemArray.get(i);
					if(row.path != null) {
						mFrameEditView[i].setFilePath(row.path);
						mFrameEditView[i].setMatrixData(row.matrix);
						mFrameEditView[i].setBrightness(row.brightness);
					}
				}
			}

			db.close();
		}
	}


	public void setSelectPosition(int sel) {
		mCurrentSelectViewPos = sel;
	}

	/**
	 * These three methods index with mCurrentSelectViewPos, so it must be set to a valid position
	 * first.
	 */
	public void setBrightness(float bright) {
		mFrameEditView[mCurrentSelectViewPos].setBrightness(bright);
	}

	public float getBrightness() {
		return mFrameEditView[mCurrentSelectViewPos].getBrightnessValue();
	}

	public void resetBrightness() {
		mFrameEditView[mCurrentSelectViewPos].resetBrightnessValue();
	}

}
