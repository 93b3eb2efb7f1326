/*
 * Lists every picture MediaStore knows, newest first, in a grid where a tap ticks or unticks it,
 * and returns the ticked paths in tap order. The path list is loaded once in onCreate, so grid
 * positions map straight onto it. mSelected holds the ticked paths and is what both the check
 * marks and the count label read. Done answers OK with the paths, or CANCELED with an empty array
 * when nothing is ticked.
 */
package com.telredex.app.themebot.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telredex.app.themebot.R;
import com.telredex.app.util.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick up to max_count of the device's pictures; answers their paths as the String
 * array image_path.
 */
public class PictureSelectActivity extends Activity {

	private final List<String> mImages = new ArrayList<String>();
	private final List<String> mSelected = new ArrayList<String>();
	private int mMaxCount = 1;
	private TextView mTextCount;
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_select);
		// Never below 1, even when the extra is missing, zero or negative.
		mMaxCount = Math.max(1, getIntent().getIntExtra("max_count", 1));
		loadImages();

		mTextCount = (TextView) findViewById(R.id.txt_picture_count);
		GridView grid = (GridView) findViewById(R.id.gridView);
		mAdapter = new ImageAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mImages.get(position);
				// Unticking always works, but a new tick is ignored once max_count paths are
				// ticked. With a maximum of 3, a fourth tap does nothing until one is unticked.
				if (mSelected.contains(path)) {
					mSelected.remove(path);
				} else if (mSelected.size() < mMaxCount) {
					mSelected.add(path);
				}
				updateCount();
				// Redraws every cell so the check marks follow mSelected.
				mAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("image_path", mSelected.toArray(new String[mSelected.size()]));
				setResult(mSelected.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
				finish();
			}
		});
		updateCount();
	}

	private void loadImages() {
		Cursor c = null;
		try {
			// DATA gives each picture's file path. A failed query is only logged and leaves the
			// grid empty; a null cursor ends the loop at once.
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			while (c != null && c.moveToNext()) {
				mImages.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void updateCount() {
		mTextCount.setText(mSelected.size() + "/" + mMaxCount);
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so both the thumbnail and the check mark are set on every call. A
			// picture that fails to load sets a null bitmap, which clears the reused row's old
			// picture. Thumbnails are decoded here on the UI thread, at most 200x200 pixels.
			View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.image_file_list_item, parent, false);
			String path = mImages.get(position);
			((ImageView) v.findViewById(R.id.thumb)).setImageBitmap(
					BitmapHelper.loadScaledBitmapFromPath(PictureSelectActivity.this, path, 200, 200));
			v.findViewById(R.id.img_checked).setVisibility(mSelected.contains(path) ? View.VISIBLE : View.GONE);
			return v;
		}
	}
}
