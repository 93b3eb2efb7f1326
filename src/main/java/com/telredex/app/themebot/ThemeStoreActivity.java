/*
 * Shows theme store items in a grid by category, opens a detail panel for a tapped item, and
 * downloads and installs it. Tab clicks and the launch intent pick a category id, which
 * getItemList sends through sendRequest; its background task posts the reply to mItemListHandler,
 * which swaps the grid adapter. Tapping an item requests its detail, and that handler builds a
 * SlidingThemeDetailView at the bottom of the root layout with a cover view behind it. Downloading
 * checks points, then shows DownloadPopup and unzips and encrypts the archive into a per-account,
 * per-category folder. Only one request runs at a time, because each send cancels the previous
 * task.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.pts.network.PTSSession;
import com.telredex.app.themebot.adapter.ThemeItemListAdapter;
import com.telredex.app.themebot.data.Pref;
import com.telredex.app.themebot.popup.DownloadPopup;
import com.telredex.app.themebot.popup.PopupHelper;
import com.telredex.app.themebot.view.SlidingStoreView;
import com.telredex.app.themebot.view.SlidingThemeDetailView;
import com.telredex.app.themebot.view.TopTitle;
import com.telredex.app.util.Analytics;
import com.telredex.app.util.FileCoder;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.Packet;
import com.telredex.packet.pts.Request;
import com.telredex.packet.pts.ThemeItem;

/**
 * The activity is its own grid item listener, so a tapped item goes straight to a detail request.
 */
public class ThemeStoreActivity extends Activity implements ThemeItemListAdapter.OnItemClickListener {
	private View mViewCover;
	private View mTabIcons;

	private View mTabBubbles;

	private View mTabPwIcons;
	private View mTabPwNumbers;
	
	/**
	 * Set by the tab listener before each list request. getExtraThemePath reads it to choose the
	 * install folder, so the folder follows the tab on screen.
	 */
	private String mCurrentCategoryId;
	
	private GridView mGridView;
	private ThemeItemListAdapter mThemeListAdapter;

	/**
	 * Last item returned by a detail request. The download callback builds the install path from
	 * this field, not from the item passed to showDownloadPopup.
	 */
	private ThemeItem mThemeDetail;

	private SlidingThemeDetailView mSlidingThemeDetailView;

	public ProgressDialog mDialog = null;

	/**
	 * True while the loading dialog is up. It stops showProgressDialog from creating a second
	 * dialog while one is shown.
	 */
	private boolean isShowDialog = false;

	/**
	 * Task of the latest request. cancelSentRequest cancels it, so only the newest reply reaches a
	 * handler.
	 */
	private AsyncTask<?, ?, ?> mCurrentSentTask;

	AnimationDrawable frameAnimation; 
	
	/**
	 * Clears all four tabs before selecting the clicked one, so exactly one tab looks active, then
	 * records the category and loads its list.
	 */
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			mTabIcons.setSelected(false);
			mTabBubbles.setSelected(false);
			mTabPwIcons.setSelected(false);
			mTabPwNumbers.setSelected(false);

			v.setSelected(true);

			if (id == R.id.tab_icons) {
				mCurrentCategoryId = CATEGORY_ID_ICON;
				getItemList(CATEGORY_ID_ICON);				
			} else if (id == R.id.tab_bubbles) {
				mCurrentCategoryId = CATEGORY_ID_BUBBLE;
				getItemList(CATEGORY_ID_BUBBLE);
	
			} else if (id == R.id.tab_pw_icon) {
				mCurrentCategoryId = CATEGORY_ID_PASSCODE_ICON;
				getItemList(CATEGORY_ID_PASSCODE_ICON);				
	
			} else if (id == R.id.tab_pw_numbers) {
				mCurrentCategoryId = CATEGORY_ID_PASSCODE_NUMBER;
				getItemList(CATEGORY_ID_PASSCODE_NUMBER);				
	
			}

		}
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_store);	

        
		mViewCover = findViewById(R.id.cover);
		mTabIcons = findViewById(R.id.tab_icons);
		mTabBubbles = findViewById(R.id.tab_bubbles);
		mTabPwIcons = findViewById(R.id.tab_pw_icon);
		mTabPwNumbers = findViewById(R.id.tab_pw_numbers);
		
		mTabIcons.setOnClickListener(mTabClickListener);
		mTabBubbles.setOnClickListener(mTabClickListener);
		mTabPwIcons.setOnClickListener(mTabClickListener);
		mTabPwNumbers.setOnClickListener(mTabClickListener);
		
		mGridView = (GridView) findViewById(R.id.gridView);
		
		((TextView)mTabIcons.findViewById(R.id.title)).setText(R.string.icon);
		((TextView)mTabBubbles.findViewById(R.id.title)).setText(R.string.bubble);
		((TextView)mTabPwIcons.findViewById(R.id.title)).setText(R.string.pw_icons);
		((TextView)mTabPwNumbers.findViewById(R.id.title)).setText(R.string.pw_number);
		
		// Consume touches so the content below the cover stays inactive
		mViewCover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		

		TopTitle topTitle = new TopTitle(this);
		((FrameLayout)findViewById(R.id.title_layout)).addView(topTitle);
		topTitle.setTitleRes(R.string.store);
		
		topTitle.showBackButton(this);	
		
		// Picks the starting tab from the int extra "type". A missing extra gives -1 and, like any
		// unknown value, falls back to the icons tab. performClick runs mTabClickListener, so the
		// first list request is sent from here.
		Intent intent = getIntent();
		if(intent != null){
			int type = intent.getIntExtra("type", -1);
			if(type == SlidingStoreView.TYPE_PASSLOCK_ICON){
				mTabPwIcons.setSelected(true);
				mTabPwIcons.performClick();
			}else if(type == SlidingStoreView.TYPE_PASSLOCK_NUM_ICON){
				mTabPwNumbers.setSelected(true);
				mTabPwNumbers.performClick();
			}else if(type == SlidingStoreView.TYPE_BUBBLE){
				mTabBubbles.setSelected(true);
				mTabBubbles.performClick();
			}else{
				mTabIcons.setSelected(true);
				mTabIcons.performClick();				
			}
		}else{
			mTabIcons.setSelected(true);
			mTabIcons.performClick();			
		}
	}

	/**
	 * Dismisses the dialog and releases the adapter and panel before recycling the view tree. A
	 * failure in the recursive recycle is ignored, so super.onDestroy always runs.
	 */
	@Override
	protected void onDestroy() {		
		if(mDialog != null){
			mDialog.dismiss();
		}
		if(mThemeListAdapter != null){
			mThemeListAdapter.recycle();
		}		
		if(mSlidingThemeDetailView != null) {
			mSlidingThemeDetailView.recycle();
		}
		try {
			RecycleUtils.recursiveRecycle( getWindow().getDecorView() );
			System.gc();
		}catch (Exception e){}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// While the detail panel is open, back closes the panel and removes it from the root
		// layout instead of leaving the activity.
		if(mSlidingThemeDetailView != null && mSlidingThemeDetailView.isOpen()) {
			mViewCover.setVisibility(View.GONE);
			mSlidingThemeDetailView.hide();
			((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingThemeDetailView);			
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * If the install folder for this account and item already exists, only a toast is shown. On
	 * result 0 the archive is unzipped into the folder, encrypted in place, and then deleted;
	 * other results change nothing here.
	 */
	private void showDownloadPopup(final ThemeItem item) {
		String extraPath = getExtraThemePath(item);
		if (FileManager.isExistFile(extraPath)) {
			Toast.makeText(this, R.string.already_download_icons, Toast.LENGTH_SHORT).show();
		} else {
			final DownloadPopup popup = new DownloadPopup();
			popup.setOnDownloadListener(new DownloadPopup.OnDownLoadPopupListener() {

				@Override
				public void onDownloadPopupEvent(int result, String msg) {
					if (result == 0) {
						String downloadfilePath =  popup.getDownloadfilePath();
						
						String extraPath = getExtraThemePath(mThemeDetail);
						if (extraPath != null) {
							FileManager.unzipFolder(downloadfilePath, extraPath);
							FileManager.encryptFolder(extraPath);
							FileManager.removeFilePath(downloadfilePath);
							Toast.makeText(ThemeStoreActivity.this, R.string.complete_install_icon, Toast.LENGTH_SHORT).show();
							mSlidingThemeDetailView.hide();
						}
						popup.recycle();
					}
				}

				@Override
				public void onMoveToIADPage() {
					PopupHelper.showMoveIAdPopup(ThemeStoreActivity.this);
				}
			});
			popup.showDownloadPopup(this, item, "data/" + getPackageName() + "/apk_download");
		}
	}
	
	/**
	 * Returns null when no known category is selected. Otherwise it appends "/" plus the MD5 hash
	 * of the saved login account, directly followed by the item id with no separator. For item id
	 * 42 that gives prefix + "/" + hash + "42".
	 */
	public String getExtraThemePath(ThemeItem item) {
		String prefix = null;
		if(CATEGORY_ID_ICON.equals(mCurrentCategoryId)) {
			prefix = FileManager.TOPTAB_PATH;
		} else if(CATEGORY_ID_BUBBLE.equals(mCurrentCategoryId)) {
			prefix = FileManager.BUBBLE_PATH;
		} else if(CATEGORY_ID_PASSCODE_ICON.equals(mCurrentCategoryId)) {
			prefix = FileManager.PASSLOCK_INPUT_PATH;
		} else if (CATEGORY_ID_PASSCODE_NUMBER.equals(mCurrentCategoryId)) {
			prefix = FileManager.PASSLOCK_NUMBER_PATH;
		}

		if (prefix != null) {
			String loginID = (String) Pref.load(this, "login_account");
				String extraPath = FileCoder.getMD5Hash(loginID) + item.id;
				prefix = prefix +("/"+extraPath);
		}
		return prefix;
	}
	
	/**
	 * Category ids sent as the categoryId parameter. They are also compared with
	 * mCurrentCategoryId to pick the install folder.
	 */
	private static String CATEGORY_ID_ICON = "1";
	private static String CATEGORY_ID_BUBBLE = "2";
	private static String CATEGORY_ID_PASSCODE_ICON = "5";
	private static String CATEGORY_ID_PASSCODE_NUMBER = "6";
	/**
	 * Requests one item's detail. The reply goes to mItemDetailHandler.
	 */
	private void getItemDetailInfo(String idx) {
		Request req = new Request("themebot_shop");
		req.params.put("req", "item_detail_info");
		req.params.put("id", idx);
		sendRequest("http://store.example:201/api/server", req, mItemDetailHandler);
	}
	
	/**
	 * Requests the recent items of a category. The reply reaches mItemListHandler as a ThemeItem
	 * array.
	 */
	private void getItemList(String categoryID) {
		Request req = new Request("themebot_shop");
		req.params.put("req", "category_item_list_recent");
		req.params.put("categoryId", categoryID);
		sendRequest("http://store.example:201/api/server", req, mItemListHandler);
	}
	/**
	 * A null reply, which a failed request produces, keeps the current grid. Otherwise the old
	 * adapter is recycled before the new one replaces it. A reply of the wrong type is caught and
	 * ignored.
	 */
	private Handler mItemListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				ThemeItem[] items = (ThemeItem[]) msg.obj;
				if(items != null) {
					if(mThemeListAdapter != null){
						mThemeListAdapter.recycle();
					}
					ThemeItemListAdapter adapter = new ThemeItemListAdapter(ThemeStoreActivity.this, items);
					adapter.setOnItemClickListener(ThemeStoreActivity.this);
					mGridView.setAdapter(adapter);
					mThemeListAdapter = adapter;
				}
			} catch (Exception e) {
			}
			return false;
		}
	});
	/**
	 * Stores the returned item in mThemeDetail before opening the panel, because the download
	 * callback reads it later. A null reply opens nothing.
	 */
	private Handler mItemDetailHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			com.telredex.packet.pts.Result.ThemeDetailInfo detailInfo = (com.telredex.packet.pts.Result.ThemeDetailInfo) msg.obj;
			if(detailInfo != null) {
				mThemeDetail = detailInfo.themeItem;
				showSlidingThemeDetailView(detailInfo.themeItem);
			}
			return false;
		}
	});
	public void showSlidingThemeDetailView(ThemeItem item) {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Panel height is the screen width divided by 2.2, divided by 3 and times 5, plus 110 dp.
		// For example, 1080 px wide at density 3 gives about 818 plus 330, so 1148 px.
		float height = (dm.widthPixels / 2.2f / 3) * 5;
		height += PxFromDp(110);
		
		RelativeLayout.LayoutParams lp =
		  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		// A new panel is built on every call and replaces the field, so later callbacks act on the
		// newest panel.
		mSlidingThemeDetailView = new SlidingThemeDetailView(this);
		mSlidingThemeDetailView.setOnClickListener(new SlidingThemeDetailView.OnClickListener() {

			@Override
			public void onDownload(final ThemeItem item) {
				Analytics.send(ThemeStoreActivity.this, "btn_download_icon", "");
				((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingThemeDetailView);
				mViewCover.setVisibility(View.GONE);
				if (item != null) {
					// Items that cost points first ask the user to spend points or log in. Only a
					// success result goes on to download; any other result shows a session-expired
					// toast.
					if (item.point > 0) {
						PopupHelper.askUsePointOrLogin(ThemeStoreActivity.this,item.point,  new PopupHelper.OnClickListener() {
							@Override
							public void OnClicked(int result) {
								if (PopupHelper.SUCESS == result) {
									showDownloadPopup(item);
								} else {
									// Runs on the main thread through runOnUiThread, whichever
									// thread calls back, because it changes views.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ThemeStoreActivity.this, R.string.session_expired, Toast.LENGTH_SHORT).show();
											mSlidingThemeDetailView.hide();
											((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingThemeDetailView);
										}
									});
								}
							}
						});
					} else {
						showDownloadPopup(item);
					}
				} else {
					// With no item, the panel is only closed.
					mViewCover.setVisibility(View.GONE);
					mSlidingThemeDetailView.hide();
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingThemeDetailView);			
				}
			}

			@Override
			public void onClose() {
				try {
					mViewCover.setVisibility(View.GONE);
					mSlidingThemeDetailView.hide();
					((RelativeLayout)findViewById(R.id.root)).removeView(mSlidingThemeDetailView);			
				}catch (Exception e){}

			}

		});

		((RelativeLayout)findViewById(R.id.root)).addView(mSlidingThemeDetailView, lp);
		// Height, type and item are set before init, and the panel is already in the layout when
		// show runs. The cover is shown last so the grid stays blocked while the panel is up.
		mSlidingThemeDetailView.setHeight((int)height);
		
		mSlidingThemeDetailView.setType(SlidingThemeDetailView.TYPE_ICON);
		
		mSlidingThemeDetailView.setThemeItem(item);
		mSlidingThemeDetailView.init();
		mSlidingThemeDetailView.show();
		mViewCover.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Does nothing while a dialog is flagged as shown. Otherwise an older dialog is dismissed and
	 * its animation reset, and a loading view with a fresh frame animation is inflated. No dialog
	 * is created once the activity is finishing, and the flag then stays false. Cancelling with
	 * back clears the flag and cancels the pending request.
	 */
	public void showProgressDialog() {
		try {
			if (!isShowDialog) {
				if (mDialog != null) {
					mDialog.dismiss();
					frameAnimation.stop();
					frameAnimation.selectDrawable(0);
				}
				
				View v = LayoutInflater.from(this).inflate(R.layout.loading, null);
				
				ImageView image = (ImageView) v.findViewById(R.id.img_loading);
				image.setBackgroundResource(R.drawable.loading_anim);
				frameAnimation = (AnimationDrawable) image.getBackground();

				frameAnimation.start();
				
				
				if(!isFinishing()) {
					mDialog = ProgressDialog.show(this, "", getResources().getText ( R.string.loading ) , true);
					mDialog.setContentView(v);
					mDialog.setCancelable(true);

					if (mDialog != null) {
						mDialog.setCanceledOnTouchOutside(false);
					}
					mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							isShowDialog = false;
							cancelSentRequest();
						}
					});
					isShowDialog = true;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Hides rather than dismisses, so mDialog stays set and the next showProgressDialog dismisses
	 * it. The animation is reset to its first frame. Errors, such as no dialog existing yet, are
	 * ignored.
	 */
	public void hideProgressDialog() {
		try {
			isShowDialog = false;
			mDialog.hide();
			
			frameAnimation.stop();
			frameAnimation.selectDrawable(0);
		} catch (Exception e) {
		}
	}

	/**
	 * cancel(true) may interrupt the background call. A cancelled task never delivers its reply to
	 * a handler.
	 */
	public void cancelSentRequest() {
		if(mCurrentSentTask != null) {
			mCurrentSentTask.cancel(true);
		}
	}
	/**
	 * Shows the loading dialog, cancels any request still running, then exchanges the packet on a
	 * background thread. Any exception leaves the result null, so handlers receive null on
	 * failure. On the main thread the dialog is hidden 100 ms later, and the result is queued to
	 * resultHandler.
	 */
	public synchronized void sendRequest(final String serverUrl, final Object req, final Handler resultHandler) {
		showProgressDialog();
		cancelSentRequest();
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
			@Override
			protected Object doInBackground(Void... params) {
				Object data = null;
				try {
					Packet<?> result = PTSSession.sendPacket(serverUrl, new Packet<Object>(req));
					data = result.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			protected void onPostExecute(final Object result) {
				if (!isCancelled()) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
						}
					}, 100);
					if (resultHandler != null) {
						Message msg = resultHandler.obtainMessage();
						msg.obj = result;
						resultHandler.sendMessage(msg);
					}

				}
			}
		};
		// Stored before execute, so a later send or a dialog cancel can stop this task.
		mCurrentSentTask = task;
		task.execute((Void) null);
	}
	@Override
	public void onItemClickListener(ThemeItem item) {
		// The item id is sent as its decimal string.
		getItemDetailInfo(String.valueOf(item.id));
	}
	
	/**
	 * Truncates toward zero. For example, 110 dp at density 2.75 is 302.5, which gives 302 px.
	 */
	public int PxFromDp(float dp) { return (int) (getResources().getDisplayMetrics().density * dp); }
}
