/*
 * Upload screen for a finished theme: an editable project name, a horizontal strip of preview
 * screenshots from the upload folder, and a public or private choice. The activity reads the
 * result through getEditProjectName and getVisible. mThemeVisible starts as "1" and changes only
 * through the radio group listener.
 */
package com.telredex.app.themebot.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.telredex.app.themebot.R;
import com.telredex.app.themebot.ThemeEditActivity;
import com.telredex.app.themebot.ThemeFragment;
import com.telredex.app.themebot.view.ClearableEditText;
import com.telredex.app.themebot.view.CustomHorizontalScrollView;
import com.telredex.app.themebot.view.TopTitle;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;

public class ThemeUploadFragment extends ThemeFragment implements RadioGroup.OnCheckedChangeListener {
	
	private ClearableEditText 			mEdtProjectName;
	private View 						mThisView;
	private DisplayMetrics 				mDisplayMetrics;
	private CustomHorizontalScrollView 	mImageScrollView;
	/**
	 * Must not exceed previewFileList's length, since init indexes that array up to this count.
	 */
	private int 						PREVIEW_IMG_COUNT = 5;
	
	private String[] 					previewFileList = {
			"/screenshot1.jpg",
			"/screenshot2.jpg",
			"/screenshot3.jpg",
			"/screenshot4.jpg",
			"/screenshot5.jpg"};
	
	/**
	 * "1" for public, "0" for private; public until the user picks otherwise.
	 */
	private String mThemeVisible = "1";
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mThisView = inflater.inflate(R.layout.view_theme_upload,  null);
		mEdtProjectName = (ClearableEditText)mThisView.findViewById(R.id.edt_projectname);
		mEdtProjectName.setText(((ThemeEditActivity)getActivity()).getProjectName());
		
		mDisplayMetrics = getActivity().getResources().getDisplayMetrics();
		mImageScrollView = (CustomHorizontalScrollView)mThisView.findViewById(R.id.horizontalScrollView); 
		init();
		 
		TopTitle topTitle = new TopTitle(getActivity() );
		((FrameLayout)mThisView.findViewById(R.id.title_layout)).addView(topTitle);
		topTitle.setTitleRes(R.string.text_for_theme_upload_title);
		((ThemeEditActivity)getActivity()).setFullSizeLayoutParams();
		addRecycleView(mThisView);
		
		RadioGroup rd = (RadioGroup)mThisView.findViewById(R.id.radiogroup);
		rd.setOnCheckedChangeListener(this);
		return mThisView ;
	}
	
	private void init() {
	
		LinearLayout layout_Image = (LinearLayout)mThisView.findViewById(R.id.common_image_layout);
		layout_Image.removeAllViews();
		
	 	int gab = 0;
		// Each card is the screen width over 2.2, about two cards and a bit on screen, at a 3:5
		// ratio. On a 1080 px screen w is about 490.9 and height about 818.2, truncated to 490 and
		// 818.
		float w = (mDisplayMetrics.widthPixels - gab)/2.2f ;
		float height = w /3*5 ;
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)height);
		mImageScrollView.setLayoutParams(lp); 
		
		mImageScrollView.setInfo(PREVIEW_IMG_COUNT, (int) w);
	 		
		for (int i= 0; i< PREVIEW_IMG_COUNT ; i++) {
			ImageView imgView = new ImageView(getActivity());
			imgView.setLayoutParams(new LinearLayout.LayoutParams((int)w, LinearLayout.LayoutParams.MATCH_PARENT));
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setPadding(2, 4, 2, 4);
			
			// The screenshots are read from the upload folder, where the splash capture writes
			// screenshot1.jpg.
			Bitmap bm = BitmapHelper.bitmapFromFilePath(getActivity(),  FileManager.UPLOAD_PATH  + previewFileList[i]);
			imgView.setImageBitmap(bm);
			
			// Each preview is registered for recycling like the root view.
			addRecycleView(imgView);
			layout_Image.addView(imgView);
		}
	}
	
	public String getEditProjectName() {	
		String defaultString = getResources().getText(R.string.default_theme_name).toString();
		// The default name is prepended only when missing, and the field itself is updated. For
		// default D and input "Blue", the field and the result become D followed by "Blue"; a name
		// already starting with D is returned unchanged.
		if (!mEdtProjectName.getText().toString().startsWith(defaultString)) {
			String subString = mEdtProjectName.getText().toString();
			mEdtProjectName.setText(defaultString+ subString);
		}
		return mEdtProjectName.getText().toString();
	}
	
	public String getVisible() {
		return mThemeVisible ;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_public:
			mThemeVisible = "1";
			break;
		case R.id.radio_private:
			mThemeVisible = "0";
			break;

		default:
			// Any other id leaves the current visibility unchanged.
			break;
		}
	}
}
