/*
 * Feeds a list with one leading "add" cell followed by one cell per theme item, so adapter
 * position p shows mThemeList[p - 1]. getView inflates or reuses a cell, switches between the add
 * widgets and the thumbnail with title, and sets a click listener on it. That listener either asks
 * for a new project or reports the clicked item and moves the selection line. The selection is
 * kept in mSelectPosition and mSelectedView, which reset clears. Each bound thumbnail is
 * remembered weakly so that recycle can release it later.
 */
package com.telredex.app.themebot.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telredex.app.themebot.R;
import com.telredex.app.util.ImageManager3;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.ThemeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProjectListAdapter extends BaseAdapter{
	public static class ViewHolder{
		ImageView thumb;
		TextView title;
		ImageView addItemIcon;
		TextView addItemDesc;
		LinearLayout layoutAddItem;
		View selectLine;
	}
	
	/**
	 * Weak references to the thumbnail views that getView binds. One entry is added per bind, so a
	 * reused view can appear several times until recycle clears the list.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	private ThemeItem[] mThemeList;
	private Context mContext;
	private DisplayMetrics mDisplayMetrics;
	private OnThumbClickListener mClickListener;
	/**
	 * Selection line now shown. It is hidden when another theme cell is clicked or on reset.
	 */
	private View mSelectedView;
	
	/**
	 * Adapter position of the selected theme, or -1 for none. Position 0 is never stored, because
	 * clicking it asks for a new project instead.
	 */
	private int mSelectPosition = -1;
	
	public interface OnThumbClickListener{
		void onSelectNewProject();
		void onProjectClicked(ThemeItem item);
	}
	
	public void setOnThumbClickListener(OnThumbClickListener listener){
		mClickListener = listener;
	}
	
	public ProjectListAdapter(Context context, ThemeItem[] themeItem){
		mContext = context;
		mDisplayMetrics  = mContext.getResources().getDisplayMetrics();
		mThemeList = themeItem;
	}
	
	/**
	 * A null array yields no cells at all, not even the add cell.
	 */
	@Override
	public int getCount() {
		// position 0 is the "new project" slot
		return mThemeList == null ? 0 : mThemeList.length + 1;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View ret = null;
		final ViewHolder holder;
		if(convertView == null){
			ret = LayoutInflater.from(mContext).inflate(R.layout.adapter_project_item, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView)ret.findViewById(R.id.thumb);
			holder.title = (TextView)ret.findViewById(R.id.thumb_text);
			holder.addItemIcon = (ImageView)ret.findViewById(R.id.img_add_item);
			holder.addItemDesc = (TextView)ret.findViewById(R.id.txt_add_item_desc);
			holder.layoutAddItem = (LinearLayout)ret.findViewById(R.id.layout_add_item);
			holder.selectLine = ret.findViewById(R.id.layout_select);
					
			// Half the screen width, with a height of (width - 2dp) * 5 / 3. At widthPixels 1080
			// and density 3 this is 540 wide, 2dp is 6 px, and the height is 534 / 3 * 5 = 890.
			// The halving is integer division, so 1081 px also gives 540.
			float width = mDisplayMetrics.widthPixels / 2;
			float height = (width - (float)PxFromDp(2f)) / 3f * 5f;
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)width, (int)height);
			int m = PxFromDp(2f);
			lp.setMargins(m, m, m, m);
			
			// The add panel gets the thumbnail's size so the add cell lines up with the theme
			// cells.
			holder.thumb.setLayoutParams(lp);
			holder.layoutAddItem.setLayoutParams(lp);
			
			ret.setTag(holder);
		}else{
			ret = convertView;
			holder = (ViewHolder)ret.getTag();
		}
		
		try{
			mRecycleList.add(new WeakReference<View>(holder.thumb));
		}catch(Exception e){}
		
		if(position == 0){
			holder.layoutAddItem.setVisibility(View.VISIBLE);
		}else{
			holder.layoutAddItem.setVisibility(View.GONE);
		}
		
		// Rebinding the selected position restores its line and points mSelectedView at this
		// cell's view, because the cell that first showed it may have been reused.
		if(mSelectPosition == position){
			holder.selectLine.setVisibility(View.VISIBLE);
			mSelectedView = holder.selectLine;
		}else{
			holder.selectLine.setVisibility(View.GONE);	
		}
		
		// A new listener is set on every bind, so the captured position and holder match what the
		// cell shows now. With no listener registered a click does nothing, not even change the
		// selection.
		ret.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mClickListener != null){
					if(position == 0){
						mClickListener.onSelectNewProject();
					}else{
						mSelectPosition = position;
						mClickListener.onProjectClicked(mThemeList[position - 1]);
						
						// Hides the previous selection's line before this cell's line is shown.
						if(mSelectedView != null){
							mSelectedView.setVisibility(View.GONE);
							mSelectedView = holder.selectLine;
						}else{
							mSelectedView = holder.selectLine;
						}
						holder.selectLine.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		// The add cell hides the thumbnail and title with INVISIBLE, which keeps their space.
		// Theme cells remove the add icon and text with GONE.
		if(position == 0){
			holder.addItemIcon.setVisibility(View.VISIBLE);
			holder.addItemDesc.setVisibility(View.VISIBLE);
			holder.thumb.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.INVISIBLE);
		}else{
			
			holder.addItemIcon.setVisibility(View.GONE);
			holder.addItemDesc.setVisibility(View.GONE);
			holder.thumb.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			
			ThemeItem item = mThemeList[position - 1];
			holder.title.setText(item.title);
			
			ImageManager3.getInstance(mContext).displayImage(item.thumbUrl, holder.thumb, true);
		}
		
		return ret;
	}
	
	/**
	 * Only recycles the tracked thumbnails. The theme array stays as it is.
	 */
	public void refreshThemeList(){
		recycle();
	}
	
	/**
	 * Passes each reference's referent, which is null once collected, to
	 * RecycleUtils.recursiveRecycle. An exception is swallowed and skips the clear, so the entries
	 * stay for the next call.
	 */
	public void recycle(){
		try{
			for(WeakReference<View> e: mRecycleList){
				RecycleUtils.recursiveRecycle(e.get());
			}
		
			mRecycleList.clear();
		}catch(Exception e){}
	}
	
	/**
	 * Multiplies dp by the display density and truncates. For example, 2dp at density 2.625 is
	 * 5.25, returned as 5.
	 */
	public int PxFromDp(float p){
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return (int)(metrics.density * p); 
	}
	
	/**
	 * Hides the current line and forgets the position, so no cell is marked on the next bind.
	 */
	public void reset(){
		if(mSelectedView != null){
			mSelectedView.setVisibility(View.GONE);
			mSelectedView = null;
		}
		
		mSelectPosition = -1;
	}
}
