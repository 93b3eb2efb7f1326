/*
 * Preview card for a template that inflates its layout, binds its title, source and price text
 * views, and fixes the height of the horizontal image strip from the screen width. No setters are
 * provided, so the bound views keep whatever the layout gives them.
 */
package com.telredex.app.themebot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telredex.app.themebot.R;

public class TemplatePreView extends FrameLayout {

	private TextView mTxtTitle;
	private TextView mTxtWhence;
	private TextView mTxtPrice;
	private Context mContext;
	private DisplayMetrics mDisplayMetrics;
	private CustomHorizontalScrollView mImageScrollView;

	public TemplatePreView(Context context) {
		this(context, null);
	}
	
	public TemplatePreView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TemplatePreView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		
		LayoutInflater.from(mContext).inflate(R.layout.view_template_preview, this);
		
		findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtWhence = (TextView)findViewById(R.id.whence);
		mTxtPrice = (TextView)findViewById(R.id.price);
		
		mImageScrollView = (CustomHorizontalScrollView)findViewById(R.id.horizontalScrollView);
		
		LinearLayout layout_Image = (LinearLayout)this.findViewById(R.id.common_image_layout);
		layout_Image.removeAllViews();
		
		final int gab = 0;
		// Divides the screen width by 2.2 to get a per-image width, then applies the 5:3
		// height-to-width ratio. For example, 1080 px gives 1080 / 2.2 / 3 × 5 ≈ 818 px. With gab
		// at 0, nothing is subtracted.
		float height = ((float)mDisplayMetrics.widthPixels - gab) / 2.2f / 3.0f * 5.0f;
		// LinearLayout params mean the strip's parent in this layout is expected to be a
		// LinearLayout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height);
		mImageScrollView.setLayoutParams(lp);
	}

}
