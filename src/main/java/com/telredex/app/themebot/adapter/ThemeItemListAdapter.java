/*
 * Lists store themes one per cell, with title, point price, thumbnail and a "new" badge, and gives
 * the clicked ThemeItem to one listener. The cell size comes from the store_theme_item layout
 * alone. The badge compares modifyDate plus one calendar day with mNow, which is fixed at
 * construction, using one shared Calendar overwritten for each item. Each bound thumbnail is
 * tracked weakly so recycle can release it.
 */
package com.telredex.app.themebot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class ThemeItemListAdapter extends BaseAdapter{
	public static class ViewHolder{
		ImageView thumb;
		TextView title;
		TextView price;
		TextView inc;
		ImageView newItem;
	}
	
	public interface OnItemClickListener{
		void onItemClickListener(ThemeItem item);
	}
	
	/**
	 * Weak references to the bound thumbnails, added on every bind, including for reused views.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	private Context mContext;
	private ThemeItem[] mThemeItems;
	private OnItemClickListener mItemClicklistener;
	private Calendar mCalendar;
	private Date mNow;
	
	public ThemeItemListAdapter(Context context, ThemeItem[] item){
		mContext = context;
		mThemeItems = item;
		
		mCalendar = Calendar.getInstance();
		mNow = new Date();
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		mItemClicklistener = listener;
	}
	
	/**
	 * Recycles each referent, or null for a collected one. An exception is swallowed and skips the
	 * clear.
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
		if(mThemeItems != null){
			return mThemeItems.length;
		}else{
			return 0;
		}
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
			ret = LayoutInflater.from(mContext).inflate(R.layout.store_theme_item, null);
			
			holder = new ViewHolder();
			holder.thumb = (ImageView)ret.findViewById(R.id.thumb);
			holder.title = (TextView)ret.findViewById(R.id.title);
			holder.price = (TextView)ret.findViewById(R.id.price);
			holder.newItem = (ImageView)ret.findViewById(R.id.img_new);
			ret.setTag(holder);
		}else{
			ret = convertView;
			holder = (ViewHolder)ret.getTag();
		}
		
		try{
			mRecycleList.add(new WeakReference<View>(holder.thumb));
		}catch(Exception e){}
		
		final ThemeItem item = mThemeItems[position];
		holder.title.setText(item.title);
		
		// Only nonzero points are formatted with x_point. Zero points clear it.
		if(item.point != 0){
			// The point value is the format argument of the x_point string resource.
			String str = mContext.getString(R.string.x_point, item.point);
			holder.price.setText(str);
		}else{
			holder.price.setText("");
		}
		
		// The thumbnail is reloaded by URL on every bind, so a reused cell gets this item's
		// picture.
		ImageManager3.getInstance(mContext).displayImage(item.thumbUrl, holder.thumb, true);
		
		// items modified within the last day are marked as new
		if(item.modifyDate != null){
			// The calendar is reset from this item's millis first, so earlier items do not affect
			// the result. An item 20 hours older than mNow is badged, and one 30 hours older is
			// not.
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
		
		// The listener captures this bind's item, so a reused cell reports the item it now shows.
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

}
