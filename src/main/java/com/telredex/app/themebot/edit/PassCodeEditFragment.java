/*
 * Builds an editable preview of a passcode lock screen from theme files under
 * FileManager.TEMP_PATH and writes the user's picks back into those files. onCreateView inflates
 * the layout, wires the code dots and keypad buttons to open a picker, and sizes a
 * FrameControlView from the existing background; its image setup waits for the first completed
 * layout. The picker's result comes back through applyItem or applyItemAll, which copy images to
 * fixed theme paths and reload the affected views. setCapture hops onto the UI thread into
 * mCaptureHandler, which saves a screenshot and the edited background at two densities, then
 * signals the caller's handler.
 */
package com.telredex.app.themebot.edit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telredex.app.themebot.R;
import com.telredex.app.themebot.ThemeEditActivity;
import com.telredex.app.themebot.ThemeFragment;
import com.telredex.app.themebot.gallery.FrameControlView;
import com.telredex.app.themebot.parser.KakaoParser;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;
import com.telredex.app.util.ResUtil;

/**
 * 잠금 비밀번호 화면 편집 프래그먼트
 */
public class PassCodeEditFragment extends ThemeFragment {
	
	private TextView mTextTitle;
	private TextView mTextDescription;
	
	private LinearLayout mLayoutBGChild;
	
	private ImageView mImgCode1;
	private ImageView mImgCode2;
	private ImageView mImgCode3;
	private ImageView mImgCode4;
	
	private FrameControlView mFrameControlView;
	
	private View mThisView;
	
	/**
	 * Unpressed keypad file names; index i belongs to mKeypadIds[i], digits 0 to 9 then back, so
	 * all three arrays must keep the same 11 entries in the same order.
	 */
	private String[] mStrKeyPadImages = {"num_0_n.png",		"num_1_n.png",		"num_2_n.png",
											"num_3_n.png",		"num_4_n.png",		"num_5_n.png",
											"num_6_n.png",		"num_7_n.png",		"num_8_n.png",
											"num_9_n.png",		"num_back_n.png"};
	
	/**
	 * Pressed-state names, only written by applyItem and applyItemAll; init never displays them.
	 */
	private String[] mStrKeyPadSelectedImages = {"num_0_p.png",		"num_1_p.png",		"num_2_p.png",
											"num_3_p.png",		"num_4_p.png",		"num_5_p.png",
											"num_6_p.png",		"num_7_p.png",		"num_8_p.png",
											"num_9_p.png",		"num_back_p.png"};
	
	/**
	 * Button ids looked up by index in onCreateView, init and both apply methods.
	 */
	private int[] mKeypadIds = {R.id.keypad_0,		R.id.keypad_1,		R.id.keypad_2,
							    R.id.keypad_3,		R.id.keypad_4,		R.id.keypad_5,
							    R.id.keypad_6,		R.id.keypad_7,		R.id.keypad_8,
							    R.id.keypad_9,		R.id.keypad_back};
	
	/**
	 * One shared unchecked image and one checked image serve all four code dots.
	 */
	private String PASSLOCK_CODE_IMAGE = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_passlock_code_image.png";
	private String PASSLOCK_CODE_IMAGE_CHECKED = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_passlock_code_image_checked.png";
	
	private String PASSLOCK_BG_HDPI = FileManager.TEMP_PATH + "/res/drawable-hdpi/thm_passlock_bg.png";
	/**
	 * The xhdpi file sets the frame size; on capture both this and the hdpi copy are overwritten.
	 */
	private String PASSLOCK_BG_XHDPI = FileManager.TEMP_PATH + "/res/drawable-xhdpi/thm_passlock_bg.png";
	
	private String PASSLOCK_TITLE_COLOR = "thm_passlock_title_font_color.xml";
	private String PASSLOCK_DESCRIPTION_COLOR = "thm_passlock_description_font_color.xml";
	
	/**
	 * Appended to PROJECT_PATH and the project folder: BEFORE feeds the back bitmap, AFTER the
	 * cover bitmap and LINE the frame's line image.
	 */
	private String PASSLOCK_BG_AFTER 	= "/modify/thm_passlock_bg_a.ppts";
	private String PASSLOCK_BG_BEFORE	= "/modify/thm_passlock_bg_b.ppts";
	private String PASSLOCK_BG_LINE		= "/modify/thm_passlock_bg_l.ppts";
	
	/**
	 * Camera file prefix; idx 2 gives "passlock_temp_2.png".
	 */
	private String PASSLOCK_TEMP		= "passlock_temp_";
	
	/**
	 * Frame size in pixels; stays 0 when no background image loads.
	 */
	private int mBGWidth = 0;
	private int mBGHeight = 0;
	
	@Override
	public void onDestroy() {
		// Frees the frame view's bitmaps and child views before the fragment is torn down.
		if (mFrameControlView != null) {
			mFrameControlView.recycle();
			RecycleUtils.recursiveRecycle(mFrameControlView);
		}
		
		recycle();
		
        super.onDestroy();
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		
		// Inflated without a parent; the view is returned from onCreateView and attached by the
		// fragment host.
		mThisView = inflater.inflate(R.layout.layout_preview_password, null);
		hardwareAccelerated(mThisView);
		
		mImgCode1 = (ImageView)mThisView.findViewById(R.id.code_1);
		mImgCode2 = (ImageView)mThisView.findViewById(R.id.code_2);
		mImgCode3 = (ImageView)mThisView.findViewById(R.id.code_3);
		mImgCode4 = (ImageView)mThisView.findViewById(R.id.code_4);
		
		mImgCode1.setOnClickListener(mCodeImageClickListener);
		mImgCode2.setOnClickListener(mCodeImageClickListener);
		mImgCode3.setOnClickListener(mCodeImageClickListener);
		mImgCode4.setOnClickListener(mCodeImageClickListener);
		
		// All keypad buttons share one listener and are registered with addRecycleView.
		for (int idx : mKeypadIds) {
			mThisView.findViewById(idx).setOnClickListener(mKeyPadClickListener);
			addRecycleView(mThisView.findViewById(idx));
		}
		
		mTextTitle = (TextView)mThisView.findViewById(R.id.title);
		mTextDescription = (TextView)mThisView.findViewById(R.id.description);
		
		mLayoutBGChild = (LinearLayout)mThisView.findViewById(R.id.layout_sub);
		
		mFrameControlView = new FrameControlView(getActivity());
		// Every callback casts the host, so the fragment must live in a ThemeEditActivity.
		mFrameControlView.setOnMenuClickListener(new FrameControlView.OnMenuClickListener() {
			
			@Override
			public void onOpenGallery(int idx) {
				((ThemeEditActivity)getActivity()).openPictureSelectActivity(idx);
			}
			
			@Override
			public void onOpenCamera(int width, int height, int idx) {
				String fileName = PASSLOCK_TEMP + idx + ".png";
			
				((ThemeEditActivity)getActivity()).openCamera(fileName, width, height, idx);
			}

			@Override
			public void onOpenImageFilter(int idx) {
				((ThemeEditActivity)getActivity()).setImageFilterMenuVisible(true, mFrameControlView.getBrightness());
			}
			
			@Override
			public void onHideImageFilter() {
				((ThemeEditActivity)getActivity()).setImageFilterMenuVisible(false, mFrameControlView.getBrightness());
			}
		});
		
		// All three bitmaps are per-project, unlike the TEMP_PATH theme files.
		String bgPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + PASSLOCK_BG_BEFORE;
		String coverPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + PASSLOCK_BG_AFTER;
		String linePath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + PASSLOCK_BG_LINE;
		
		// The xhdpi theme background wins and is read only for its size, then recycled. Otherwise
		// the cover's size overrides the back layer's because it is assigned last: back 720x1280
		// and cover 640x1136 give a 640x1136 frame.
		Bitmap bm = BitmapHelper.bitmapFromFilePathRealSize(PASSLOCK_BG_XHDPI);
		Bitmap backGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), bgPath);
		Bitmap foreGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), coverPath);
		
		if (bm != null) {
			mBGWidth = bm.getWidth();
			mBGHeight = bm.getHeight();
			
			mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
			
			bm.recycle();
		} else {
			if (backGroundBG != null) {
				mBGWidth = backGroundBG.getWidth();
				mBGHeight = backGroundBG.getHeight();
			}
			
			if (foreGroundBG != null) {
				mBGWidth = foreGroundBG.getWidth();
				mBGHeight = foreGroundBG.getHeight();
			}
			
			mFrameControlView.setFrameSize(mBGWidth, mBGHeight);
		}
		
		((ThemeEditActivity)getActivity()).getFrameInfo("passcode");
		
		mFrameControlView.setLineImage(BitmapHelper.bitmapFromFilePath(getActivity(),
				linePath));
		
		mFrameControlView.setMarginTopZero(true);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		((RelativeLayout)mThisView.findViewById(R.id.layout_background)).addView(mFrameControlView, lp);
		
		// Cleared before the listener is added so the first layout pass runs the frame setup.
		setInit(false);
		
		ViewTreeObserver observer = mFrameControlView.getViewTreeObserver();
		// The frame data needs a laid-out view. The listener stays registered, so the IsInit guard
		// keeps setup to one success; an exception leaves init false and the next layout retries.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (!IsInit()) {
					try {
						FrameControlView.FrameInfo info[] = ((ThemeEditActivity)getActivity())
								.getFrameInfo("passcode");
						mFrameControlView.setFrameInfo(backGroundBG, foreGroundBG,  
								info, null);
						mFrameControlView.loadData("table_passcode");
						setInit(true);
					} catch (Exception e) {}
				}
			}
		});
		
		// Raises the layer holding title, dots and keypad within its parent's drawing order.
		mLayoutBGChild.bringToFront();
		
		init();
		
		((ThemeEditActivity)getActivity()).showTutorial("key_boolean_tutorial_passcode", R.drawable.tutorial_04);
		
		return mThisView;
	}
	
	/**
	 * Loads keypad images, both dot states and text colours from TEMP_PATH; must run after every
	 * view field in onCreateView is assigned.
	 */
	private void init() {
		
		Drawable keypad_bg_n = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(),
				FileManager.TEMP_PATH + "/res/drawable-hdpi/passlock_keypad_button_bg_n.9.png", true);	
		Drawable keypad_bg_p = BitmapHelper.ninePatchDrawableFromFilePath(getActivity(),
				FileManager.TEMP_PATH + "/res/drawable-hdpi/passlock_keypad_button_bg_p.9.png", true);
	
		for (int i = 0; i < mKeypadIds.length; i++) {
			// Each keypad button gets its own selector, so its pressed state is its own.
			StateListDrawable keypad_bg_drawable = ResUtil.createDrawableSelector(keypad_bg_n, keypad_bg_p, keypad_bg_p);
			String path = FileManager.TEMP_PATH + "/res/drawable-hdpi/" + mStrKeyPadImages[i];
			
			ImageButton btn = (ImageButton)mThisView.findViewById(mKeypadIds[i]);
			
			btn.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), path));
			btn.setBackgroundDrawable(keypad_bg_drawable);
		}
		
		// Two checked and two unchecked dots preview a half-entered code; applyItem repeats this
		// pattern.
		mImgCode1.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE_CHECKED));
		mImgCode2.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE_CHECKED));
		mImgCode3.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE));
		mImgCode4.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE));
		
		mTextTitle.setTextColor(KakaoParser.getColorFromFile(FileManager.TEMP_PATH, PASSLOCK_TITLE_COLOR));
		mTextDescription.setTextColor(KakaoParser.getColorFromFile(FileManager.TEMP_PATH, PASSLOCK_DESCRIPTION_COLOR));
	}
	
	/**
	 * The tapped button's id is handed to the sliding menu and returns as viewId in applyItem.
	 */
	private View.OnClickListener mKeyPadClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((ThemeEditActivity)getActivity()).showSlidingMenu(SlidingStoreView.TYPE_PASSLOCK_NUM_ICON, v.getId());
			
		}
	};
	
	/**
	 * Any of the four dot ids leads to the same shared dot images in applyItem.
	 */
	private View.OnClickListener mCodeImageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((ThemeEditActivity)getActivity()).showSlidingMenu(SlidingStoreView.TYPE_PASSLOCK_ICON, v.getId());
		}
	};
	
	/**
	 * The worker thread only posts back to the UI thread, where mCaptureHandler does the drawing.
	 * If anything throws, such as no activity being attached, the error is swallowed and the
	 * caller's handler is never signalled.
	 */
	@Override
	public void setCapture(final Handler handler) {
		
		new Thread(new Runnable() {
				
				public void run() { 
					
					try {
						getActivity().runOnUiThread(new Runnable() {
							
								@Override
								public void run() {
										
									Message msg = new Message();
									msg.obj = handler;
									
									mCaptureHandler.sendMessage(msg);
								}
						});
						
					} catch (Exception e) {}
					
				}
		}).start();
	}
	
	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the fragment.
	 */
	private Handler mCaptureHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// Hides the line so it shows in neither the screenshot nor the saved background;
			// showLine restores it below.
			mFrameControlView.hideLine();
			
			mThisView.buildDrawingCache();
			
			Bitmap bm = mThisView.getDrawingCache();

			if (bm != null) {
				// The screenshot is always 480x800, whatever the view's size.
				Bitmap bm2 = Bitmap.createScaledBitmap(bm, 480, 800, true);
				
				if (bm2 != null) {
					BitmapHelper.saveToFilePath(FileManager.UPLOAD_PATH + "/screenshot5.jpg", bm2, true);
					mThisView.destroyDrawingCache();
					bm2.recycle();
					bm.recycle();
				}
				
	        	// Saved at the frame size and two thirds of it for hdpi: 720x1280 becomes 480x853,
	        	// as (int)(1280 / 1.5f) truncates 853.33.
	        	Bitmap captureBmp = mFrameControlView.getCaptureImage();
	        	if (captureBmp != null) {
	        		BitmapHelper.saveToFilePath(PASSLOCK_BG_XHDPI, captureBmp, mBGWidth, mBGHeight);
	        		BitmapHelper.saveToFilePath(PASSLOCK_BG_HDPI, captureBmp, (int)(mBGWidth / 1.5f), (int)(mBGHeight / 1.5f));
	        		captureBmp.recycle();
	        		mFrameControlView.resetCaptureImage();
	        	}
			}
			
			mFrameControlView.showLine();
			
			mThisView.destroyDrawingCache();
			
			// The caller's handler gets message 0 once saving is done; a null handler is skipped.
			Handler handler = (Handler)msg.obj;
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
			
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	@Override
	public void applyItem(String unSelectedPath, String selectedPath, 
			boolean isUnselectBaseIcon, boolean isSelectBaseIcon, int viewId) {
		
		// The dots share one image pair, so changing any dot repaints all four.
		if (viewId == R.id.code_1 || viewId == R.id.code_2 ||
				viewId == R.id.code_3 || viewId == R.id.code_4 ) {
			
			checkAndCopy(unSelectedPath, PASSLOCK_CODE_IMAGE, isUnselectBaseIcon);
			checkAndCopy(selectedPath, PASSLOCK_CODE_IMAGE_CHECKED, isSelectBaseIcon);
			
			mImgCode1.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE_CHECKED));
			mImgCode2.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE_CHECKED));
			mImgCode3.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE));
			mImgCode4.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(),PASSLOCK_CODE_IMAGE));
			
		} else {
		
			// Linear search maps the id to its file pair; an id that matches nothing changes
			// nothing. Both states are copied but only the unpressed one is shown.
			for (int i = 0; i < mKeypadIds.length; i++) {
				if (viewId == mKeypadIds[i]) {
					
					String uPath = FileManager.TEMP_PATH + "/res/drawable-hdpi/" + mStrKeyPadImages[i];
					String sPath = FileManager.TEMP_PATH + "/res/drawable-hdpi/" + mStrKeyPadSelectedImages[i];
					
					checkAndCopy(unSelectedPath, uPath, isUnselectBaseIcon);
					checkAndCopy(selectedPath, sPath, isSelectBaseIcon);
					
					ImageButton btn = (ImageButton)mThisView.findViewById(mKeypadIds[i]);
					btn.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), uPath));
				}
			}
		}
	}

	@Override
	public void applyItemAll(String[] unSelectedFilePaths,
			String[] selectedFilePaths, boolean isBaseIcon, int viewId) {
		
		// Both arrays need at least 11 entries ordered like mKeypadIds; viewId is ignored and
		// isBaseIcon applies to both states.
		for (int i = 0; i < mKeypadIds.length; i++) {
			String uPath = FileManager.TEMP_PATH + "/res/drawable-hdpi/" + mStrKeyPadImages[i];
			String sPath = FileManager.TEMP_PATH + "/res/drawable-hdpi/" + mStrKeyPadSelectedImages[i];
			
			checkAndCopy(unSelectedFilePaths[i], uPath, isBaseIcon);
			checkAndCopy(selectedFilePaths[i], sPath, isBaseIcon);
			
			ImageButton btn = (ImageButton)mThisView.findViewById(mKeypadIds[i]);
			btn.setImageBitmap(BitmapHelper.bitmapFromFilePath(getActivity(), uPath));
		}
	}

	@Override
	public void setSelectImagesPath(String path[]) {
		// Forwards picked image paths to the frame view without a null check, so it must run after
		// onCreateView.
		mFrameControlView.setImageFilePath(path);
	}

	@Override
	public void setBrightness(float brightness) {
		// Guards calls that may arrive before onCreateView creates the frame view.
		if (mFrameControlView != null)
			mFrameControlView.setBrightness(brightness);
	}
	
	/**
	 * Left empty for this screen.
	 */
	@Override
	public void setFramePosition(int position) {
		
	}
	
	@Override
	public void saveData(String name) {
		
		// Counterpart of loadData("table_passcode") in the layout listener.
		if (mFrameControlView != null)
			mFrameControlView.saveData(name);
	}

}
