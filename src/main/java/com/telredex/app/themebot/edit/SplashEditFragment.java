/*
 * Lets the user compose the theme's splash image in a FrameControlView laid over the preview
 * layout. onCreateView reads the current splash image and the project's before, after and line
 * images to size the frame. It attaches the view, and on its first global layout it applies the
 * frame info and the rows saved under "table_splash". Gallery, camera and filter requests go to
 * ThemeEditActivity, and the chosen paths come back through setSelectImagesPath. setCapture queues
 * mCaptureHandler, which writes a screenshot and the splash image at several sizes, reusing the
 * mBGWidth and mBGHeight set at creation, then signals the caller.
 */
package com.telredex.app.themebot.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.telredex.app.themebot.R;
import com.telredex.app.themebot.ThemeEditActivity;
import com.telredex.app.themebot.ThemeFragment;
import com.telredex.app.themebot.gallery.FrameControlView;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;

public class SplashEditFragment extends ThemeFragment {
	
	private View 				mThisView;
	private FrameControlView 	mFrameControlView;
	
	/**
	 * Output files under the temp resource tree; the xhdpi file is also read in onCreateView, only
	 * for its dimensions.
	 */
	private String GENERAL_SPLASH_THUMBNAIL 	= FileManager.TEMP_PATH 			+"/res/drawable-hdpi/thm_general_splash_thumbnail_image.png";	
	private String GENERAL_SPLASH_IMAGE_XHDPI 	= FileManager.TEMP_PATH 			+"/res/drawable-xhdpi/thm_general_splash_image.png";
	private String GENERAL_SPLASH_IMAGE_HDPI 	= FileManager.TEMP_PATH 			+"/res/drawable-hdpi/thm_general_splash_image.png";		
	/**
	 * Suffixes appended to PROJECT_PATH plus the project folder, so each project keeps its own
	 * before, after and line images.
	 */
	private String GENERAL_SPLASH_IMAGE_AFTER 	= "/modify/thm_general_splash_image_a.ppts";
	private String GENERAL_SPLASH_IMAGE_BEFORE 	= "/modify/thm_general_splash_image_b.ppts";
	private String GENERAL_SPLASH_IMAGE_LINE 	= "/modify/thm_general_splash_image_l.ppts";
	 
	/**
	 * Prefix for camera output names, e.g. idx 2 gives "splash_temp_2.png".
	 */
	private String SPLASH_TEMP 		= "splash_temp_";
	
	/**
	 * Pixel size of the source splash, set in onCreateView and reused by the capture handler to
	 * scale output back to it; 0 means no source gave a size.
	 */
	private int		mBGWidth = 0;
	private int		mBGHeight = 0;
	
	@Override
	public void onDestroy() {
		// The frame view's bitmaps are released before the fragment's own recycle and
		// super.onDestroy.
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
		 			
		mThisView = inflater.inflate(R.layout.layout_preview_splash, null);
		hardwareAccelerated(mThisView);
		
		mFrameControlView = new FrameControlView(getActivity());
		mFrameControlView.setOnMenuClickListener(new FrameControlView.OnMenuClickListener() {
			@Override
			public void onOpenGallery(int idx) {
				((ThemeEditActivity)getActivity()).openPictureSelectActivity(idx);
			}
			
			@Override
			public void onOpenCamera(int w, int h, int idx) {
				String fileName = SPLASH_TEMP +idx+".png";
				((ThemeEditActivity)getActivity()).openCamera(fileName, w, h, idx);
			}
			
			@Override
			public void onOpenImageFilter(int idx) {
				((ThemeEditActivity)getActivity()).setImageFilterMenuVisible(true, mFrameControlView.getBrightness());
			} 

			@Override
			public void onHideImageFilter() {
				Log.d("tag", "이미지 필터 숨기기");
				((ThemeEditActivity)getActivity()).setImageFilterMenuVisible(false, mFrameControlView.getBrightness());
			}
			
		});
		
		((ThemeEditActivity)getActivity()).getFrameInfo("splash");
		
		String bgPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder()+ GENERAL_SPLASH_IMAGE_BEFORE;
		String coverPath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + GENERAL_SPLASH_IMAGE_AFTER;
		String linePath = FileManager.PROJECT_PATH + "/" + ((ThemeEditActivity)getActivity()).getProjectFolder() + GENERAL_SPLASH_IMAGE_LINE;
		Bitmap bm = BitmapHelper.bitmapFromFilePathRealSize(GENERAL_SPLASH_IMAGE_XHDPI);
		Bitmap backGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), bgPath);
		Bitmap foreGroundBG = BitmapHelper.bitmapFromFilePath(getActivity(), coverPath);
		
		// Frame size comes from the existing splash image, otherwise from the project's background/cover images
		if (bm != null) {
			mBGWidth = bm.getWidth();
			mBGHeight = bm.getHeight();
			mFrameControlView.setFrameSize(mBGWidth , mBGHeight );
			bm.recycle();
		} else {
			if (backGroundBG != null) {
				mBGWidth = backGroundBG.getWidth();
				mBGHeight = backGroundBG.getHeight();
			}
			// Checked after the background, so when both images exist the cover's size wins; with
			// neither, the size stays 0 and capture falls back to the captured bitmap's size.
			if (foreGroundBG != null) {
				mBGWidth = foreGroundBG.getWidth();
				mBGHeight = foreGroundBG.getHeight();
			}
			mFrameControlView.setFrameSize(mBGWidth , mBGHeight);
		}
		
		mFrameControlView.setLineImage(BitmapHelper.bitmapFromFilePath(getActivity(), linePath));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT , RelativeLayout.LayoutParams.FILL_PARENT); 
		RelativeLayout rl = (RelativeLayout)mThisView.findViewById(R.id.root);
		rl.addView(mFrameControlView, lp);
		
		// The global layout callback can fire many times; this flag limits setup to the first. It
		// is set before the work, so a failing setup is not retried.
		setInit(false);
	
		ViewTreeObserver observer = mFrameControlView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!IsInit()) {
					try {
						setInit(true);
						FrameControlView.FrameInfo[] info = ((ThemeEditActivity)getActivity()).getFrameInfo("splash");
						// The bitmaps decoded above are handed to the frame here, and the saved
						// rows from "table_splash" are then loaded on top of them.
						mFrameControlView.setFrameInfo(backGroundBG, foreGroundBG, info, null);
						mFrameControlView.loadData("table_splash");
						
						int position = ((ThemeEditActivity)getActivity()).getFramePosition();
						// A position of -1 means there is no stored selection, so the frame keeps
						// its default.
						if (position != -1) {
							mFrameControlView.setSelectPosition(position);
						}
					} catch (Exception e) {
					}
				}
			}
		}); 
		
		((ThemeEditActivity)getActivity()).showTutorial("key_boolean_tutorial_splash", R.drawable.tutorial_01);
		
		return mThisView;
	}

	@Override
	public void setFramePosition(int position) {
	}
	
	@Override
	public void setSelectImagesPath(String[] path) {
		// Receives the paths picked after onOpenGallery asked the activity for images.
		mFrameControlView.setImageFilePath(path);
	}
	
	private Handler mFrameLoadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});
	
	@Override
	public void saveData(String tableName) {
		if( mFrameControlView != null ) {
			mFrameControlView.saveData(tableName);
		}
	}
	
	// Saves a screenshot of the whole view and the framed splash image in several sizes,
	// then notifies the handler passed in msg.obj
	private Handler mCaptureHandler = new Handler(new Handler.Callback() {	
		@Override
		public boolean handleMessage(Message msg) {
			// The guide line is hidden so it stays out of both captures; showLine restores it near
			// the end.
			mFrameControlView.hideLine();
			mThisView.buildDrawingCache();
			Bitmap bm = mThisView.getDrawingCache();
			
			if( bm != null )
			{
				// A fixed 480x800 screenshot is saved as screenshot1.jpg in the upload folder, the
				// first preview shown on the upload screen.
				Bitmap bm2 = Bitmap.createScaledBitmap(bm, 480, 800, true);
				if( bm2 != null ) {
					BitmapHelper.saveToFilePath(FileManager.UPLOAD_PATH + "/screenshot1.jpg", bm2, true);
					bm2.recycle();
					mThisView.destroyDrawingCache();
				}
			}
			
			Bitmap frameBM = mFrameControlView.getCaptureImage();
			if (frameBM != null) {
				
				// Scales the capture back to the source splash size. With no source image to give
				// that size, the capture keeps its own.
				if (mBGWidth <= 0 || mBGHeight <= 0) {
					mBGWidth = frameBM.getWidth();
					mBGHeight = frameBM.getHeight();
				}
				// A 720x1280 source, for example, yields a 720x1280 xhdpi file, then a 480x800
				// hdpi copy and a 120x180 thumbnail.
				Bitmap bm2 = Bitmap.createScaledBitmap(frameBM, mBGWidth, mBGHeight, true);
				
				BitmapHelper.saveToFilePath(GENERAL_SPLASH_IMAGE_XHDPI, bm2, false);
				
				BitmapHelper.saveToFilePath(GENERAL_SPLASH_IMAGE_HDPI, bm2, 480, 800);
				BitmapHelper.saveToFilePath(GENERAL_SPLASH_THUMBNAIL, bm2, 120, 180);

				bm2.recycle();
				mFrameControlView.resetCaptureImage();
				frameBM.recycle();
			}
			
			if( bm != null ) {
				bm.recycle();
			}
			mFrameControlView.showLine();
			
			// msg.obj carries the handler given to setCapture; an empty message 0 tells it the
			// files are written, and a null handler is skipped.
			Handler handler = (Handler)msg.obj;
			if( handler != null ) {
				handler.sendEmptyMessage(0);
			}
			
			mThisView.destroyDrawingCache();
			return false;
		}
		
	});
	
	@Override
	public void setCapture(final Handler handler) {
		// The worker thread only posts back to the UI thread, where sendMessage queues the capture
		// behind pending UI work rather than running it inline.
		new Thread(new Runnable() {
			@Override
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
				}catch( Exception e ) {}
			}
		}).start();
		
	}

	@Override
	public void setBrightness(float value) {
		// Guarded because the view exists only after onCreateView.
		if (mFrameControlView != null)
			mFrameControlView.setBrightness(value);
	}
}
