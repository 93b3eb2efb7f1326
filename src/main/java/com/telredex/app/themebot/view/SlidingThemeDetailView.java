/*
 * Detail panel for one theme item, shown either as a template with a strip of preview images or as
 * an icon set with a thumbnail and one full-width image. The caller sets a listener, a type and an
 * item, then calls init(), which picks the matching layout and fills the title, source and price
 * views. Preview bitmaps load on background threads and are handed back to the UI thread with
 * post(). Template preview views are tracked by weak reference so that recycle() can release them
 * later.
 */
package com.telredex.app.themebot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telredex.app.themebot.R;
import com.telredex.app.util.ImageManager3;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.ThemeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SlidingThemeDetailView extends SlidingAnimationView {
	
	/**
	 * Values passed to setType; init() switches on them, and any other value leaves the panel
	 * unfilled.
	 */
	public static int TYPE_TEMPLATE = 0;
	public static int TYPE_ICON = 1;

	private Context mContext;
	private DisplayMetrics mDisplayMetrics;
	private Button mBtnDownload;
	private ImageView mBtnClose;
	private CustomHorizontalScrollView mImageScrollView;
	private ScrollView mVerticalScrollView;
	private TextView mTextTitle;
	private TextView mTextInc;
	private TextView mTextPrice;
	private ImageView mThumb;
	private OnClickListener mClickListener;
	/**
	 * Weak references keep this list from holding preview views alive. recycle() drains it.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	/**
	 * Defaults to the template layout when setType is never called.
	 */
	private int mCurrentType = TYPE_TEMPLATE;
	/**
	 * Read by init() and by both download paths, so it must be set before init() and before a
	 * download tap matters.
	 */
	private ThemeItem mThemeItem;

	public SlidingThemeDetailView(Context context) {
		this(context, null);
	}
	
	public SlidingThemeDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SlidingThemeDetailView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.sliding_theme_detail, this);
		
		mContext = context;
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		
		mBtnClose = (ImageView)findViewById(R.id.btn_close);
		mBtnDownload = (Button)findViewById(R.id.btn_download);
		mImageScrollView = (CustomHorizontalScrollView)findViewById(R.id.horizontalScrollView);
		mImageScrollView.setStopFling(true);
		mVerticalScrollView = (ScrollView)findViewById(R.id.verticalScrollView);
		mThumb = (ImageView)findViewById(R.id.thumb);
		mTextTitle = (TextView)findViewById(R.id.theme_title);
		mTextInc = (TextView)findViewById(R.id.theme_inc);
		mTextPrice = (TextView)findViewById(R.id.txt_price);
		
		// This is View's own click setter, not the overload below, because the argument is a
		// View.OnClickListener. A clickable background takes taps on the panel so they do not fall
		// through to views underneath.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing;
			}
		});
		
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mClickListener != null) {
					mClickListener.onClose();
				}
			}
		});
		mBtnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mClickListener != null) {
					mClickListener.onDownload(mThemeItem);
				}
			}
		});
	} 
	
	/**
	 * Overloads View.setOnClickListener by parameter type and only stores the nested callback used
	 * by the close and download buttons. Null is allowed; taps are then ignored.
	 */
	public void setOnClickListener(OnClickListener listener) {
		mClickListener = listener;
	}
	
	public void setType(int type) {
		mCurrentType = type;
	}
	
	public void setThemeItem(ThemeItem item) {
		this.mThemeItem = item;
	}
	
	/**
	 * Call after setType and setThemeItem. Each layout hides the other mode's scroll view, so
	 * calling init() again after changing the type does not restore the view that was hidden.
	 */
	public void init() {
		if (mCurrentType == TYPE_TEMPLATE) {
			initTemplateLayout();
		} else if (mCurrentType == TYPE_ICON) {
			initIconLayout();
		}
	}
	
	private void initTemplateLayout() {
		// Hidden before the null check, so a null item still leaves the panel in template mode
		// with empty text.
		mVerticalScrollView.setVisibility(View.GONE);
		if(mThemeItem == null){
			return;
		}
		mThumb.setVisibility(View.GONE);
		mTextTitle.setText(mThemeItem.title);
		mTextInc.setText(mThemeItem.whence);
		// A positive point count takes precedence over vipTheme. A free item gets the background
		// and no text.
		if(mThemeItem.point > 0) {
			String price = mContext.getString(R.string.x_point, mThemeItem.point);
			mTextPrice.setText(price);
			mTextPrice.setBackgroundResource(R.drawable.pay_count_01);
		}
		else if(mThemeItem.vipTheme) {
			mTextPrice.setBackgroundResource(R.drawable.vip_count);
			mTextPrice.setText(mContext.getString(R.string.only_vip));
		}
		else {
			mTextPrice.setBackgroundResource(R.drawable.pay_count_02);
			mTextPrice.setText("");
		}
		LinearLayout layout_Image = (LinearLayout)this.findViewById(R.id.common_image_layout);
		layout_Image.removeAllViews();

		
		// In template mode the horizontal strip fills its parent instead of keeping a fixed
		// height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mImageScrollView.setLayoutParams(lp);
		// preview images are sized from the scroll view height, so add them once it is laid out
		mImageScrollView.setOnLayoutChangedListener(new CustomHorizontalScrollView.OnLayoutChangeListener() {
			@Override
			public void OnLayoutView(int height) {
				// The callback can fire on each layout change. addPreviewItem clears the container
				// first, so repeated calls replace the images instead of stacking them.
				addPreviewItem();
			}
		});
		Button download_button = (Button)findViewById(R.id.btn_download);
		download_button.setText(R.string.text_for_download_template);
	}

	private void addPreviewItem(){
		
		// Up to five preview URLs, kept in order. Null entries are skipped, so an item with two
		// URLs yields two views.
		String[] imageList = { mThemeItem.image1Url, mThemeItem.image2Url, mThemeItem.image3Url, mThemeItem.image4Url, mThemeItem.image5Url };
		LinearLayout layout_Image = (LinearLayout)this.findViewById(R.id.common_image_layout);
		layout_Image.removeAllViews();
		for(final String s : imageList) {
			if(s == null) {
				continue;
			}
			final ImageView imgView = new ImageView(mContext);
			// Width is 3/5 of the strip height. For example, a height of 500 px gives 300 × 500
			// views. With a height of 0, no size is set and the container's defaults apply.
			float h = mImageScrollView.getHeight();
			float w = 0.0f;
			if (h != 0) {
				w = h/5.0f*3.0f;
			}
			if (w != 0 && h != 0) {
				imgView.setLayoutParams(new LinearLayout.LayoutParams((int)w, (int)h));
			}
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setPadding(2, 4, 2, 4);
			// Only these template previews are registered for recycle().
			addRecycleView(imgView);
			layout_Image.addView(imgView);
			// One thread per image keeps getBitmap off the UI thread. post() runs the setter on
			// the UI thread, and a null bitmap leaves the view blank.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bm = ImageManager3.getInstance(mContext).getBitmap(s, true);
					post(new Runnable() {
						public void run() {
							if(bm != null) {
								imgView.setImageBitmap(bm);
							}
						}
					});
				}
			}).start();
		}
	}
	
	private void initIconLayout(){
		mImageScrollView.setVisibility(View.GONE);
		Button download_button = (Button)findViewById(R.id.btn_download);
		download_button.setText(R.string.text_for_download_icon);
		final LinearLayout layout_Image = (LinearLayout)this.findViewById(R.id.icon_preview_layout);
		layout_Image.removeAllViews();
		if(mThemeItem == null){
			return;
		}
		// Same price rule as the template layout, but here the thumbnail is shown and only
		// image1Url is used for the large preview.
		ImageManager3.getInstance(mContext).displayImage(mThemeItem.thumbUrl, mThumb, true);
		mTextTitle.setText(mThemeItem.title);
		mTextInc.setText(mThemeItem.whence);
		if(mThemeItem.point > 0) {
			String price = mContext.getString(R.string.x_point, mThemeItem.point);
			mTextPrice.setText(price);
			mTextPrice.setBackgroundResource(R.drawable.pay_count_01);
		}
		else if(mThemeItem.vipTheme) {
			mTextPrice.setBackgroundResource(R.drawable.vip_count);
			mTextPrice.setText(mContext.getString(R.string.only_vip));
		}
		else {
			mTextPrice.setBackgroundResource(R.drawable.pay_count_02);
			mTextPrice.setText("");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = ImageManager3.getInstance(mContext).getBitmap(mThemeItem.image1Url, true);
				post(new Runnable() {
					public void run() {
						if(bm != null) {
							DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
							// Scales the image to the screen width and keeps its aspect ratio. The
							// int arithmetic truncates before the float conversion: 1080 × 1000 /
							// 700 gives 1542, not 1542.86.
							float height = dm.widthPixels * bm.getHeight() / bm.getWidth(); 
							// The view is created inside the posted runnable, so it is built and
							// added on the UI thread only after the bitmap arrives.
							final ImageView imgView = new ImageView(mContext);
							imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height));
							imgView.setScaleType(ImageView.ScaleType.FIT_XY);
							imgView.setImageBitmap(bm);
							layout_Image.addView(imgView);
						}
					}
				});
			}
		}).start();
	}

	public void addRecycleView(View v) {
		try{
			mRecycleList.add(new WeakReference<View>(v));
		}catch (Exception ex) {
		}
	}
	
	/**
	 * Clearing afterward means each registered view is passed on at most once. ref.get() returns
	 * null for views already collected.
	 */
	public void recycle(){
		try{
			for (WeakReference<View> ref : mRecycleList) {
				RecycleUtils.recursiveRecycle(ref.get());
			}
			mRecycleList.clear();
		}catch (Exception ex) {
		}
	}
	
	/**
	 * onDownload receives whatever item was last given to setThemeItem, which may be null.
	 */
	public static interface OnClickListener {
		public void onClose();
		public void onDownload(ThemeItem item);
	}
}
