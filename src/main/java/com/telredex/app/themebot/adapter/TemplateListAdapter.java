/*
 * Lists template themes one per cell, with title, picture and a "new" badge, and gives the clicked
 * ThemeItem to one listener. The badge compares each item's modifyDate plus one calendar day with
 * mNow. mNow is fixed when the adapter is built, so badges do not expire while the adapter lives.
 * A single mCalendar is reused and overwritten for each bind. Each bound thumbnail is tracked
 * weakly so recycle can release it.
 */
package com.telredex.app.themebot.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telredex.app.themebot.R;
import com.telredex.app.util.ImageManager3;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.ThemeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TemplateListAdapter extends BaseAdapter{
	public static class ViewHolder{
		ImageView newItem;
		ImageView thumb;
		TextView title;
	}
	
	public interface OnItemClickListener{
		void onItemClickListener(ThemeItem item);
	}
	
	/**
	 * Weak references to the bound thumbnails. One is added per bind, so a reused view may appear
	 * more than once.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	private Context mContext;
	private ThemeItem[] mThemeItems;
	private DisplayMetrics mDisplayMetrics;
	private OnItemClickListener mItemClicklistener;
	private Calendar mCalendar;
	private Date mNow;
	
	public TemplateListAdapter(Context context, ThemeItem[] item){
		mContext = context;
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		mThemeItems = item;
		
		mCalendar = Calendar.getInstance();
		mNow = new Date();
	}	
	
	public void setOnItemClicklistener(OnItemClickListener listener){
		mItemClicklistener = listener;
	}
	
	/**
	 * Recycles each referent, or null for a collected one. An exception is swallowed and leaves
	 * the list uncleared.
	 */
	public void recycle(){
		try{
			for(WeakReference<View> e: mRecycleList){
				RecycleUtils.recursiveRecycle(e.get());
			}
		
			mRecycleList.clear();
		}catch(Exception e){}
	}
	
	@Override
	public int getCount() {
		return mThemeItems != null ? mThemeItems.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		ViewHolder holder;
		
		if(convertView == null){
			ret = LayoutInflater.from(mContext).inflate(R.layout.template_theme_item, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView)ret.findViewById(R.id.thumb);
			holder.newItem = (ImageView)ret.findViewById(R.id.img_new);
			holder.title = (TextView)ret.findViewById(R.id.title);
			holder.thumb = (ImageView)ret.findViewById(R.id.thumb);
			holder.title = (TextView)ret.findViewById(R.id.title);
			
				// The thumbnail is half the screen width, with a height of (width - 2dp) * 5 / 3
				// and 2dp margins. At 720 px and density 2 that is 360 wide and (360 - 4) / 3 * 5
				// = 593 tall after truncation.
				float width = mDisplayMetrics.widthPixels / 2;
				float height = (width - PxFromDp(2f)) / 3f * 5f;
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)width, (int)height);
				int m = PxFromDp(2f);
				lp.setMargins(m, m, m, m);
				
				holder.thumb.setLayoutParams(lp);
				
			ret.setTag(holder);
		}else{
			ret = convertView;
			holder = (ViewHolder)ret.getTag();
		}
		
		final ThemeItem item = mThemeItems[position];
		
		// items modified within the last day are marked as new
		if(item.modifyDate != null){
			// setTimeInMillis replaces whatever the shared calendar held for the previous item. An
			// item modified 20 hours before mNow ends 4 hours after it, so it is badged. One
			// modified 30 hours before ends 6 hours before mNow, so it is not.
			mCalendar.setTimeInMillis(item.modifyDate);
			mCalendar.add(Calendar.DATE, 1);
			
			if(mCalendar.getTimeInMillis() > mNow.getTime()){
				holder.newItem.setVisibility(View.VISIBLE);
			}else{
				holder.newItem.setVisibility(View.INVISIBLE);
			}
		}else{
			holder.newItem.setVisibility(View.INVISIBLE);
		}
		
		holder.title.setText(item.title);
		// The template picture is loaded from image1Url, not thumbUrl.
		ImageManager3.getInstance(mContext).displayImage(item.image1Url, holder.thumb, true);
		
		try{
			mRecycleList.add(new WeakReference<View>(holder.thumb));
		}catch(Exception e){}
		
		// A listener is made on each bind, capturing this position's item, so a reused cell
		// reports what it now shows.
		ret.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mItemClicklistener != null){
					mItemClicklistener.onItemClickListener(item);
				}
			}
		});
		
		return ret;
	}
	
	public int PxFromDp(float p){
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return (int)(metrics.density * p); 
	}

}
