/*
 * Shows a grid of icon thumbnails from an IconItem array, loaded either from a named category
 * folder or from the base icon set. The type decides the cell shape and the position mapping.
 * Bubble and passlock number types map each position straight to mIconPathes. Other types put a
 * direct-make tile at position 0 unless the camera icon is hidden, which shifts the items by one.
 * Clicking an item moves a single check mark, tracked in mCurrentCheckedImage and
 * mCheckedPosition, and reports the item's paths to the listener, while the direct-make tile calls
 * onDirectMake instead. Base items' thumbnails are read from assets and other items' from file
 * paths.
 */
package com.telredex.app.themebot.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telredex.app.themebot.R;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.IconItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoreIconListAdapter extends BaseAdapter{
	public static class ViewHolder{
		ImageView thumb;
		ImageView checked;
	}
	
	/**
	 * Three click outcomes. onItemClickListener gets an ordinary item with both paths and its base
	 * flag. onDirectMake is called for the direct-make tile. onBubbleItemClicked gets a bubble
	 * with only its selected path.
	 */
	public interface OnItemClicklistener{
		abstract void onItemClickListener(String unSelectedPath, String selectedPath,
				boolean isBaseItem);
		abstract void onDirectMake();
		abstract void onBubbleItemClicked(String path, boolean isBase);
	}
	
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	private IconItem[] mIconPathes;
	private Context mContext;
	/**
	 * Check-mark view of the last checked cell, hidden when another item is clicked.
	 * mCheckedPosition keeps the position so a rebind can restore the mark.
	 */
	private ImageView mCurrentCheckedImage;
	private OnItemClicklistener mItemClickListener;
	
	private boolean mbHideCameraIcon = false;
	private int mCheckedPosition = -1;
	private int mCurrentType;
	private float mWidth;
	private float mHeight;
	private String mFolderName;
	
	
	/**
	 * Loads the icons from FileManager by folder name and type, leaving the direct-make tile
	 * shown. Bubble cells are half the screen width and half as tall as wide, and the others are a
	 * square fifth of it. At widthPixels 1080 that gives 540 x 270 or 216 x 216. The widths come
	 * from integer division before they become float.
	 */
	public StoreIconListAdapter(Context context, int type, String categoryName){
		mContext = context; 
		mCurrentType = type;
		mFolderName = categoryName;
		
		mIconPathes = FileManager.getCategoryIconSubItemList(mFolderName, mCurrentType);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		if(mCurrentType == FileManager.TYPE_BUBBLE){
			mWidth = dm.widthPixels / 2;
			mHeight = mWidth / 2f;
		}else{
			mWidth = dm.widthPixels / 5;
			mHeight = mWidth; 
		}
		
 	}
	
	/**
	 * Loads the base icon set and sizes cells the same way. hideCameraIcon drops the direct-make
	 * tile for the types that would otherwise have one.
	 */
	public StoreIconListAdapter(Context context, int type, boolean hideCameraIcon){
		mContext = context; 
		mCurrentType = type;
		mIconPathes = FileManager.getCategoryBaseIconSubItemList(context, mCurrentType);
		mbHideCameraIcon = hideCameraIcon;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if(mCurrentType == FileManager.TYPE_BUBBLE){
			mWidth = dm.widthPixels / 2;
			mHeight = mWidth / 2f;
		}else{
			mWidth = dm.widthPixels / 5;
			mHeight = mWidth; 
		}
	}
	
	public void setOnItemClickListener(OnItemClicklistener listener){
		mItemClickListener = listener;
	}
	
	/**
	 * Unselected paths in item order, index-parallel to getSelectedFilePath. Returns null when no
	 * item array was loaded.
	 */
	public String[] getUnSelectedFilePath(){
		if(mIconPathes == null){
			return null;
		}
		
		ArrayList<String> pathes = new ArrayList<String>();
		
		for(IconItem e: mIconPathes){
			pathes.add(e.unSelectedFilePath);
		}
		
		return pathes.toArray(new String[mIconPathes.length]);
	}
	
	public String[] getSelectedFilePath(){
		if(mIconPathes == null){
			return null;
		}
		
		ArrayList<String> pathes = new ArrayList<String>();
		
		for(IconItem e: mIconPathes){
			pathes.add(e.selectedFilePath);
		}
		
		return pathes.toArray(new String[mIconPathes.length]);
	}
	
	@Override
	public int getCount() {
		// A null array means no cells, not even the direct-make tile.
		if(mIconPathes == null)
			return 0;
		
		if(mCurrentType == FileManager.TYPE_BUBBLE || 
				mCurrentType == FileManager.TYPE_PASSLOCK_NUM_ICON){
			return mIconPathes.length;
		}else{
			// other types get an extra first slot for direct making unless hidden
			return mbHideCameraIcon ? mIconPathes.length : mIconPathes.length + 1;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View ret = null;
		final ViewHolder holder;
		if(convertView == null){
			ret = LayoutInflater.from(mContext).inflate(R.layout.category_icon_sub_item, null);
			
			// Each new cell gets the fixed size from the constructor, which makes bubble cells
			// wide and the others square.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int)mWidth, (int)mHeight);
			ret.setLayoutParams(lp);
			
			holder = new ViewHolder();
			holder.thumb = (ImageView)ret.findViewById(R.id.thumb);
			holder.checked = (ImageView)ret.findViewById(R.id.img_checked);
			ret.setTag(holder);
			
			// Thumbnails are tracked only on inflation, so each inflated view is listed once.
			try{
				mRecycleList.add(new WeakReference<View>(holder.thumb));
			}catch(Exception e){}
		}else{
			ret = convertView;
			holder = (ViewHolder)ret.getTag();
		}
		
		String unSelectedPath;
		String selectedPath;
		boolean isBaseIcon = false;
		final String uPath;
		final String sPath;
		
		if(mCurrentType == FileManager.TYPE_BUBBLE){
			unSelectedPath = mIconPathes[position].unSelectedFilePath;
			selectedPath = mIconPathes[position].selectedFilePath;
			isBaseIcon = mIconPathes[position].isBaseItem;
			
		}else if(mCurrentType == FileManager.TYPE_PASSLOCK_NUM_ICON){
			unSelectedPath = mIconPathes[position].unSelectedFilePath;
			selectedPath = mIconPathes[position].selectedFilePath;
			isBaseIcon = mIconPathes[position].isBaseItem;
			
		}else{
			// Position 0 of these types is the direct-make tile. It carries no paths and is not a
			// base icon.
			// With the camera icon hidden there is no such tile and no shift.
			int shift = mbHideCameraIcon ? 0 : 1;
			// With the tile shown, position 3 reads mIconPathes[2]. With it hidden, position 3
			// reads mIconPathes[3].
			if(position == 0 && !mbHideCameraIcon){
				unSelectedPath = null;
				selectedPath = null;
			}else{
				unSelectedPath = mIconPathes[position - shift].unSelectedFilePath;
				selectedPath = mIconPathes[position - shift].selectedFilePath;
				isBaseIcon = mIconPathes[position - shift].isBaseItem;
			}
		}
		
		uPath = unSelectedPath;
		sPath = selectedPath;
		
		// A recycled cell shows the check mark only for the checked position.
		holder.checked.setVisibility(position == mCheckedPosition ? View.VISIBLE : View.INVISIBLE);
		if(position == mCheckedPosition){
			mCurrentCheckedImage = holder.checked;
		}
		
		// Any null unselected path shows the popup_make drawable, and the direct-make tile always
		// has one.
		if(uPath == null){
			holder.thumb.setImageResource(R.drawable.popup_make);
		}else{
			// Base items are opened from the app's assets by path. If opening throws, the
			// exception is ignored and the cell keeps the image it already had.
			if(isBaseIcon){
				try{
					holder.thumb.setImageBitmap(BitmapFactory.decodeStream(mContext.getAssets().open(uPath)));
				}catch(Exception e){}
			}else{
				// Non-base items are decoded from their file path through BitmapHelper.
				holder.thumb.setImageBitmap(BitmapHelper.bitmapFromFilePathRealSize(uPath));
			}
		}
		
		// A final copy of the base flag, so the click listener can capture it.
		final boolean isBaseIcon2 = isBaseIcon;
		ret.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mItemClickListener != null){
					// Bubble clicks report only the selected path and base flag, and the check
					// appears after the callback returns.
					if(mCurrentType == FileManager.TYPE_BUBBLE){
						if(mCurrentCheckedImage != null){
							mCurrentCheckedImage.setVisibility(View.INVISIBLE);
						}
						final ViewHolder holder = (ViewHolder)v.getTag();
						mItemClickListener.onBubbleItemClicked(sPath, isBaseIcon2);
						holder.checked.setVisibility(View.VISIBLE);
						mCurrentCheckedImage = holder.checked;
						mCheckedPosition = position;
					}else if(mCurrentType == FileManager.TYPE_PASSLOCK_NUM_ICON){
						if(mCurrentCheckedImage != null){
							mCurrentCheckedImage.setVisibility(View.INVISIBLE);
						}
						final ViewHolder holder = (ViewHolder)v.getTag();
						holder.checked.setVisibility(View.VISIBLE);
						mItemClickListener.onItemClickListener(uPath, sPath, isBaseIcon2);
						mCurrentCheckedImage = holder.checked;
						mCheckedPosition = position;
					}else{
						// The direct-make tile leaves the current check mark and mCheckedPosition
						// as they are.
						if(position == 0 && !mbHideCameraIcon){
							mItemClickListener.onDirectMake();
						}else{
							if(mCurrentCheckedImage != null){
								mCurrentCheckedImage.setVisibility(View.INVISIBLE);
							}
							
							final ViewHolder holder = (ViewHolder)v.getTag();
							holder.checked.setVisibility(View.VISIBLE);
							mItemClickListener.onItemClickListener(uPath, sPath, isBaseIcon2);
							mCurrentCheckedImage = holder.checked;
							mCheckedPosition = position;
						}
					}
				}
			}
		});
		
		return ret;
	}

	/**
	 * Multiplies dp by the density and truncates. For example, 2dp at density 3 is 6 px.
	 */
	public int PxFromDp(float p){
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return (int)(metrics.density * p); 
	}
	
	/**
	 * Recycles each tracked view, or passes null for a collected one. An exception is swallowed
	 * and skips the clear.
	 */
	public void recycle(){
		try{
			for(WeakReference<View> e: mRecycleList){
				RecycleUtils.recursiveRecycle(e.get());
			}
		
			mRecycleList.clear();
		}catch(Exception e){}
	}
}
