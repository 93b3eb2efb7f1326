/*
 * Lists template themes fetched from a server, opens a sliding detail panel for a tapped item, and
 * once the user confirms, gets the theme archive, unpacks it and hands the project name back to
 * the caller. Every network call goes through sendRequest, which runs one AsyncTask at a time
 * behind a progress dialog and passes the packet data to one of three Handlers on the main thread.
 * The list handler rebuilds the grid adapter. The detail handler stores the item in mThemeDetail
 * and opens the panel, and the VIP handler runs after the external check activity returns.
 * Archives are unzipped on a worker thread, and the activity finishes with RESULT_OK plus extras,
 * or with RESULT_CANCELED, depending on what FileManager.loadTheme returns.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telredex.app.pts.network.PTSSession;
import com.telredex.app.themebot.adapter.TemplateListAdapter;
import com.telredex.app.themebot.data.Pref;
import com.telredex.app.themebot.popup.DownloadPopup;
import com.telredex.app.themebot.popup.PopupHelper;
import com.telredex.app.themebot.view.SlidingThemeDetailView;
import com.telredex.app.themebot.view.TopTitle;
import com.telredex.app.util.Analytics;
import com.telredex.app.util.FileCoder;
import com.telredex.app.util.FileManager;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.Packet;
import com.telredex.packet.pts.Request;
import com.telredex.packet.pts.ThemeItem;

import java.io.File;
import java.io.FileInputStream;

/**
 * Receives grid taps through TemplateListAdapter.OnItemClickListener; each tap becomes a detail
 * request.
 */
public class TemplateSelectActivity extends Activity implements
		TemplateListAdapter.OnItemClickListener {
	/**
	 * Package and activity of the external app launched by an explicit Intent for paid themes; if
	 * that activity cannot be started, the exception leads to a market popup instead.
	 */
	private final static String PTS_PKG_NAME = "com.telredex.app.pts.a";
	private final static String PTS_CLASS_NAME = PTS_PKG_NAME
			+ ".VipStateCheckActivity";

	private TemplateListAdapter mTemplateListAdapter;
	/**
	 * Only the latest request task is kept; starting a new request cancels this one, and
	 * onPostExecute checks isCancelled, so an older response never reaches its handler.
	 */
	private AsyncTask<?, ?, ?> mCurrentSentTask;
	private GridView mGridView;
	private static String CATEGORY_ID_TEMPLATE = "4";
	private SlidingThemeDetailView mSlidingThemeDetailView;
	private View mCoverView;

	/**
	 * Set from the detail response; the VIP handler and the download listener read it later, so it
	 * must hold the item whose panel is open.
	 */
	private ThemeItem mThemeDetail;
	public ProgressDialog mDialog = null;
	/**
	 * Guards showProgressDialog so only one dialog is built at a time; cleared on hide, on cancel
	 * and in onStop.
	 */
	private boolean isShowDialog = false;

	/**
	 * Request code for the check activity; onActivityResult matches only this code and ignores the
	 * result code.
	 */
	public int RESULT_CHECK_VIP_STATE = 100;

	/**
	 * Runs after the check activity returns; the decision comes from the state file, not from the
	 * activity result.
	 */
	private Handler mVipCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 파일 체크하고 현재 상태에 따라 화면전환
			if (isVipServiceFromfile()) {
				showDownloadPopup(mThemeDetail);
			} else {
				PopupHelper.askMoveToPhoneThemeShopVipPage(TemplateSelectActivity.this);
			}

			return false;
		}
	});

	/**
	 * Receives the ThemeItem[] built by sendRequest; a null payload, which sendRequest sends when
	 * the network call fails, leaves the current grid unchanged.
	 */
	private Handler mItemListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				ThemeItem[] themeItemList = (ThemeItem[]) msg.obj;

				if (themeItemList != null) {
					if (mTemplateListAdapter != null) {
						// The previous adapter is recycled before being replaced, so a reload does
						// not keep its resources alive.
						mTemplateListAdapter.recycle();
					}
					mTemplateListAdapter = new TemplateListAdapter(
							TemplateSelectActivity.this, themeItemList);
					mTemplateListAdapter
							.setOnItemClicklistener(TemplateSelectActivity.this);
					mGridView.setAdapter(mTemplateListAdapter);
				}
			} catch (Exception e) {
			}
			return false;
		}
	});

	private Handler mItemDetailHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The payload is cast without a check; a null payload leaves the panel closed and
			// mThemeDetail unchanged.
			com.telredex.packet.pts.Result.ThemeDetailInfo themeDetailInfo = (com.telredex.packet.pts.Result.ThemeDetailInfo) msg.obj;
			if (themeDetailInfo != null) {
				mThemeDetail = themeDetailInfo.themeItem;
				showSlidingThemeDetailView(themeDetailInfo.themeItem);
			}
			return false;
		}
	});

	/**
	 * Loading frame animation created in showProgressDialog; it is stopped and reset to frame 0
	 * whenever the dialog goes away.
	 */
	AnimationDrawable frameAnimation;

	@Override
	protected void onStop() {
		super.onStop();
		// The dialog is dismissed here but mDialog keeps its reference, so the next
		// showProgressDialog dismisses it again before building a new one.
		if(mDialog != null) {
			mDialog.dismiss();
			isShowDialog = false;
			frameAnimation.stop();
	    	frameAnimation.selectDrawable(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mSlidingThemeDetailView != null) {
			// The panel is removed from the root only while open, because the back and close paths
			// already remove it when they close it.
			if (mSlidingThemeDetailView.isOpen()) {
	        	((RelativeLayout) findViewById(R.id.root)).removeView(mSlidingThemeDetailView);
			}
			mSlidingThemeDetailView.recycle();
			mSlidingThemeDetailView = null;
		}
		// View recycling errors are ignored so that super.onDestroy always runs.
		try {
			RecycleUtils.recursiveRecycle(getWindow().getDecorView());
			System.gc();
		} catch (Exception e) {

		}

		super.onDestroy();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_template_select);
		mGridView = (GridView) findViewById(R.id.gridView);

		TopTitle topTitle = new TopTitle(this);
		FrameLayout topTitleLayout = (FrameLayout) findViewById(R.id.title_layout);
		topTitleLayout.addView(topTitle);
		topTitle.setTitleRes(R.string.title_for_template_select);

		mCoverView = findViewById(R.id.cover);

		// The grid stays empty until mItemListHandler receives a non-null array.
		getTemplateThemeList();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("tag", "on ac " + requestCode + " res " + resultCode);
		
		if (requestCode == RESULT_CHECK_VIP_STATE) {
			// The file check is deferred 500 ms through the handler instead of running inline; any
			// result code, including cancel, triggers it.
			mVipCheckHandler.sendEmptyMessageDelayed(0, 500);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open panel and hides the cover; only a press with no panel open
		// leaves the activity.
		if (mSlidingThemeDetailView != null && mSlidingThemeDetailView.isOpen()) {
			mCoverView.setVisibility(View.GONE);
			mSlidingThemeDetailView.hide();
			((RelativeLayout) findViewById(R.id.root)).removeView(mSlidingThemeDetailView);
		} else
			super.onBackPressed();
	}

	private void getTemplateThemeList() {
		Request req = new Request("themebot_shop");
		req.params.put("req", "category_item_list_recent");
		req.params.put("categoryId", CATEGORY_ID_TEMPLATE); // 템플릿 카테고리 ID
		sendRequest("http://server.example:201/pts/server",
				req, mItemListHandler);
	}

	
	/**
	 * Does nothing while isShowDialog is true. Each call inflates a fresh loading view and starts
	 * its animation before the dialog appears. Cancelling the dialog with back also cancels the
	 * running request, so no handler message follows. All exceptions are swallowed.
	 */
	public void showProgressDialog() {
	    try {
	    	if(isShowDialog == false) {
	    		LayoutInflater inflater = LayoutInflater.from(this);
				View v = inflater.inflate(R.layout.loading, null);
				
				if(mDialog != null) {
					mDialog.dismiss();
					frameAnimation.stop();
					frameAnimation.selectDrawable(0);
				}
				
				ImageView imgView = (ImageView) v.findViewById(R.id.img_loading);
				imgView.setBackgroundResource(R.drawable.loading_anim);
				frameAnimation = (AnimationDrawable) imgView.getBackground();
				frameAnimation.start();
				
				// When the activity is finishing, the animation is started but no dialog is shown,
				// and isShowDialog stays false.
				if(isFinishing() == false){
				mDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true);
				mDialog.setContentView(v);
				mDialog.setCancelable(true);
				if (mDialog != null)
					mDialog.setCanceledOnTouchOutside(false);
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
	 * isShowDialog is cleared first, so even if dismiss throws, the next showProgressDialog still
	 * builds a dialog.
	 */
	public void hideProgressDialog() {
        try {
    		isShowDialog = false;
    		mDialog.dismiss();
    		mDialog = null;
    	    frameAnimation.stop();
    		frameAnimation.selectDrawable(0);
		} catch (Exception e) {
		}
		
    }

	public void cancelSentRequest() {
		if (mCurrentSentTask != null)
			mCurrentSentTask.cancel(true);
	}

	/**
	 * Order matters: the dialog is shown first, then the previous task is cancelled, then the new
	 * task is stored and started. A response is delivered only if the task was not cancelled in
	 * the meantime.
	 */
	public synchronized void sendRequest(final String serverUrl,
			final Object req, final Handler resultHandler) {
		showProgressDialog();
		cancelSentRequest();
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected Object doInBackground(Void... params) {
				// Any exception from the packet call leaves data null, and the handler still gets
				// a message with a null obj.
				Object data = null;
				try {
					@SuppressWarnings("rawtypes")
					Packet result = PTSSession.sendPacket(serverUrl,
							new Packet(req));
					data = result.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return data;
			}

			@Override
			protected void onPostExecute(final Object result) {
				if (isCancelled() == false) {
					// Both the hide runnable and the result message go onto the main queue with no
					// delay, the hide first, so the dialog closes before the handler acts on the
					// data.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
						}
					}, 0);

					if (resultHandler != null) {
						Message msg = resultHandler.obtainMessage();
						msg.obj = result;
						resultHandler.sendMessage(msg);
					}
				}
			}
		};
		mCurrentSentTask = (task);

		task.execute((Void) null);
	}

	/**
	 * Joins FileManager.PROJECT_PATH, a slash and the project folder name.
	 */
	public String getExtraThemePath(ThemeItem item) {
		String basePath = FileManager.PROJECT_PATH;

		return basePath + "/" + getProjectFolderName(item);
	}

	/**
	 * The folder name is the MD5 hash of the stored login account followed by the item id, for
	 * example the hash then "123" for id 123, so each account gets its own copy of a theme.
	 */
	public String getProjectFolderName(ThemeItem item) {
		String loginId = (String) Pref.load(TemplateSelectActivity.this,
				"login_account");
		String idx = FileCoder.getMD5Hash(loginId) + item.id;
		return idx;
	}

	/**
	 * Returns projectName and the id as a string in themeIdx, then closes the activity.
	 */
	private void loadTemplateTheme(ThemeItem item) {
		// 설치된 다운로드 경로
		Intent i = new Intent();
		i.putExtra("projectName", getProjectFolderName(item));
		i.putExtra("themeIdx", String.valueOf(item.id));
		setResult(Activity.RESULT_OK, i);

		finish();
	}

	/**
	 * The archive lives at external storage/data/<package>/apk_download/<fileName>; existence is
	 * checked on the path returned by encryptFilePath. If that file exists, it is unzipped
	 * straight away; otherwise DownloadPopup fetches it into the same relative folder first.
	 */
	private void showDownloadPopup(final ThemeItem item) {
		String downloadfilePath = Environment.getExternalStorageDirectory()
				+ java.io.File.separator + "data" + java.io.File.separator
				+ getPackageName() + java.io.File.separator
				+ "apk_download" + java.io.File.separator
				+ item.fileName;

		final String encrptyPath = FileManager
				.encryptFilePath(downloadfilePath);
		if (FileManager.isExistFile(encrptyPath)) {
			final String extraPath = getExtraThemePath(item);

			showProgressDialog();

			new Thread(new Runnable() {
				@Override
				public void run() {
					FileManager.unzipFolder(encrptyPath, extraPath);
					FileManager.encryptFolder(extraPath);
					// loadTheme decides the outcome: true returns the project to the caller, false
					// finishes with RESULT_CANCELED; both paths hide the dialog on the UI thread.
					boolean result = FileManager
							.loadTheme(getProjectFolderName(item));
					if (result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								loadTemplateTheme(item);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								setResult(RESULT_CANCELED);
								finish();
							}
						});
					}
				}
			}).start();
		} else {
			final DownloadPopup popup = new DownloadPopup();
			popup.setOnDownloadListener(new DownloadPopup.OnDownLoadPopupListener() {

				@Override
				public void onDownloadPopupEvent(int type, String msg) {
					// 다운로드 완료
					if (type == 0) {
						final String downloadfilePath = popup
								.getDownloadfilePath();
						final String extraPath = getExtraThemePath(mThemeDetail);

						showProgressDialog();

						if (extraPath != null) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									FileManager.unzipFolder(downloadfilePath,
											extraPath);
									// The downloaded archive also goes through encryptFile, a step
									// the existing-file branch does not take.
									FileManager.encryptFile(downloadfilePath);
									FileManager.encryptFolder(extraPath);
									boolean result = FileManager
											.loadTheme(getProjectFolderName(item));
									if (result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												hideProgressDialog();
												loadTemplateTheme(item);
											}
										});
									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												hideProgressDialog();
												setResult(RESULT_CANCELED);
												finish();
											}
										});
									}
								}
							}).start();
						}

						// Recycled right after the worker starts; the worker uses only the path
						// captured before this call.
						popup.recycle();
					}
				}

				@Override
				public void onMoveToIADPage() {
					PopupHelper.showMoveIAdPopup(TemplateSelectActivity.this);
				}
			});
			popup.showDownloadPopup(this, item, "data" + java.io.File.separator
					+ getPackageName() + java.io.File.separator
					+ "apk_download");
		}
	}

	/**
	 * Reads the whole file and joins its lines with no separator. The result is true only if the
	 * text is exactly "t", and the file is then deleted, so a second check returns false until the
	 * file is written again. A missing file, other text or any exception gives false and leaves
	 * the file where it is.
	 */
	private boolean isVipServiceFromfile() {
		boolean check = false;
		try {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ java.io.File.separator
					+ "iconnect"
					+ java.io.File.separator + "state.txt";
			java.io.File f = new java.io.File(path);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(path);
				java.io.BufferedReader bufferReader = new java.io.BufferedReader(
						new java.io.InputStreamReader(fis));
				String line = "";
				String output = "";
				while ((line = bufferReader.readLine()) != null) {
					output += line;
				}

				if (output.equals("t")) {
					fis.close();
					bufferReader.close();

					deleteVipStateCheckFile();
					check = true;
				}
			}
		} catch (Exception e) {

		}

		return check;
	}

	private void deleteVipStateCheckFile() {
		try {
			// 체크정보가 파일에 남지 않도록함
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ java.io.File.separator
					+ "iconnect"
					+ java.io.File.separator + "state.txt";

			File f = new File(path);
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while a panel is open; otherwise a new panel is built, added to the bottom of
	 * the root, given the item and shown, and the cover is made visible.
	 */
	public void showSlidingThemeDetailView(final ThemeItem item) {
		if (mSlidingThemeDetailView == null || mSlidingThemeDetailView.isOpen() == false) {
			DisplayMetrics dm = getResources().getDisplayMetrics();

			// Height is width/2.2/3*5 plus 150dp. For example, width 1080 at density 3 gives
			// 490.9/3*5 = 818.2, plus 450 = 1268.2, cast to 1268 px.
			float height = (dm.widthPixels / 2.2f) / 3 * 5;

			height += PxFromDp(150);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, (int) height);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			mSlidingThemeDetailView = new SlidingThemeDetailView(this);
			mSlidingThemeDetailView
					.setOnClickListener(new SlidingThemeDetailView.OnClickListener() {
						@Override
						public void onDownload(final ThemeItem item) {
							Analytics.send(TemplateSelectActivity.this, "btn_use_template", "");
							// Paid themes go to the external check, themes with points > 0 ask for
							// points or login first, and free themes download directly. A null
							// item just closes the panel.
							if (item != null) {
								// 유료테마라면
								if (item.vipTheme) {
									try {
										Intent intent = new Intent();
										intent.setClassName(PTS_PKG_NAME,
												PTS_CLASS_NAME);
										startActivityForResult(intent,
												RESULT_CHECK_VIP_STATE);
									} catch (Exception e) {
										PopupHelper.showMoveMarketPopup(
												TemplateSelectActivity.this,
												PTS_PKG_NAME,
												R.string.need_pts_new_version);
									}
								} else {
									// 포인트가 있는 테마라면
									if (item.point > 0) {
										PopupHelper.askUsePointOrLogin(TemplateSelectActivity.this, item.point, new PopupHelper.OnClickListener() {
											@Override
											public void OnClicked(int num) {
												// Any result other than SUCESS shows a session toast
												// and closes the panel on the UI thread.
												if(PopupHelper.SUCESS == num){
													showDownloadPopup(item);
												} else {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(TemplateSelectActivity.this, R.string.session_expired , Toast.LENGTH_SHORT).show();
															mCoverView.setVisibility(View.GONE);
															mSlidingThemeDetailView.hide();
															((RelativeLayout) findViewById(R.id.root)).removeView(mSlidingThemeDetailView);
														}
													});
												}
											}
										});
									} else {
										showDownloadPopup(item);
									}
								}
							} else {
								mCoverView.setVisibility(View.GONE);
								mSlidingThemeDetailView.hide();
								((RelativeLayout) findViewById(R.id.root))
										.removeView(mSlidingThemeDetailView);
							}
						}

						@Override
						public void onClose() {
							// Closing errors are only logged, so a failed removal does not crash
							// the activity.
							try {
								mCoverView.setVisibility(View.GONE);
								if (mSlidingThemeDetailView != null)
									mSlidingThemeDetailView.hide();
								((RelativeLayout) findViewById(R.id.root))
										.removeView(mSlidingThemeDetailView);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			((RelativeLayout) findViewById(R.id.root)).addView(
					mSlidingThemeDetailView, lp);
			mSlidingThemeDetailView.setHeight((int) height);
			mSlidingThemeDetailView.setType(SlidingThemeDetailView.TYPE_TEMPLATE);
			mSlidingThemeDetailView.setThemeItem(item);
			mSlidingThemeDetailView.init();
			mSlidingThemeDetailView.show();
			mCoverView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Truncates instead of rounding: 150dp at density 2.625 is 393.75, returned as 393.
	 */
	public int PxFromDp(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	private void getItemDetailInfo(String idx) {
		// Taps are ignored while a panel is open, so the grid cannot stack a second detail request
		// behind the panel.
		if (mSlidingThemeDetailView == null
				|| mSlidingThemeDetailView.isOpen() == false) {
			Request req = new Request("themebot_shop");
			req.params.put("req", "item_detail_info");
			req.params.put("id", idx);
			sendRequest("http://server.example:201/pts/server",
					req, mItemDetailHandler);
		}
	}

	@Override
	public void onItemClickListener(ThemeItem item) {
		// The id is sent as a string parameter, and the panel opens only after the response
		// arrives.
		getItemDetailInfo(String.valueOf(item.id));
	}
}
