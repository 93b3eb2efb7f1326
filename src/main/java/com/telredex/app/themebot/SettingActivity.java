/*
 * A settings screen that wires each row to an action. Logout clears stored account info and
 * returns RESULT_OK to the caller. The cache row deletes image caches, the files in the
 * apk_download folder on external storage and the app's internal cache directory. Other rows open
 * a notice page, an email chooser or the agreement screen. The shown cache size is the image cache
 * size plus the summed lengths of the apk_download files. It is computed on a background thread at
 * creation and again after deletion. getApkSize and deleteCaches build the same apk_download path,
 * so a change to one must be mirrored in the other.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.agreement.AgreementBrowserActivity;
import com.telredex.app.themebot.data.Pref;
import com.telredex.app.themebot.view.TopTitle;
import com.telredex.app.util.BrowserUtil;
import com.telredex.app.util.ImageManager3;

import java.io.File;

public class SettingActivity extends Activity {

	/** TextView for cache size */
	private TextView mTextCacheSize;

	private Handler mFinishHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		TopTitle topTitle = new TopTitle(this);
		((FrameLayout)findViewById(R.id.title_layout)).addView(topTitle);
		topTitle.setTitleRes(R.string.title_for_setting);

		// Logout
		findViewById(R.id.logout_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pref.deleteAllAccountInfo(SettingActivity.this);
				// The result is set before finish() so the launching activity receives RESULT_OK
				// and can react to the logout.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		// Cache
		mTextCacheSize = (TextView)findViewById(R.id.cache_text);
		findViewById(R.id.cache_Layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCaches();
			}
		});

		// 메뉴얼
		findViewById(R.id.manual_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BrowserUtil.openBrowser(SettingActivity.this,
						"http://notice.example/pts_etc/notice.view?kind=themebot");
			}
		});

		findViewById(R.id.mailto_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@support.example"));
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_question));
				email.putExtra(Intent.EXTRA_TEXT, "");

				// need this to prompts email client only
				startActivity(Intent.createChooser(email, getResources().getText(R.string.send_question)));
			}
		});
		
		findViewById(R.id.service_term).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent ii = new Intent(getApplicationContext(), AgreementBrowserActivity.class);
				ii.putExtra("type", 2);
				startActivity(ii);
			}
		});

		refreshCacheSize();
	}

	/**
	 * Gets the total size of the downloaded APK files
	 */
	private long getApkSize(Context context) {
		// If external storage is not mounted, the APK part of the cache size is simply 0.
		String sdState = Environment.getExternalStorageState();
		long retSize = 0;
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			// For a package named a.b this resolves to <external root>/data/a.b/apk_download.
			File cache = new File(sdDir, "data/" + context.getPackageName() + "/apk_download");
			if (cache.exists()) {
				try {
					File[] list = cache.listFiles();

					for (File dFile : list) {
						// Only direct entries are summed; nested folders are not walked.
						retSize += dFile.length();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return retSize;
	}

	private void refreshCacheSize() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Both sizes are read off the UI thread because they touch the file system. For
				// example, 2048 bytes of images plus 1000 bytes of APKs gives 3048.
				final long size = ImageManager3.getInstance(SettingActivity.this).getImageCachesSize(
						SettingActivity.this)
						+ getApkSize(SettingActivity.this);

				try {
					// Views may only be changed on the main thread. Exceptions are swallowed, so a
					// failure leaves the previous text in place.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								String text = getString(R.string.cache_size);
								// The cache_size resource is used as a format string and receives
								// text such as "3048 bytes".
								text = String.format(text, String.valueOf(size) + " bytes");

								mTextCacheSize.setText(text);
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}
			}
		});

		t.start();
	}

	/** delete caches */
	private void deleteCaches() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			ProgressDialog mDlg;

			@Override
			protected Void doInBackground(Void... params) {
				// The image manager's own caches are cleared before the folders are emptied.
				ImageManager3.getInstance(SettingActivity.this).deleteCaches(SettingActivity.this);
				ImageManager3.getInstance(SettingActivity.this).clearCache();

				File cache;

				String sdState = Environment.getExternalStorageState();
				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					File sdDir = Environment.getExternalStorageDirectory();
					cache = new File(sdDir, "data/" + getPackageName() + "/apk_download");
					if (cache.exists()) {
						try {
							File[] list = cache.listFiles();
							for (File dFile : list) {
								// Each delete result is ignored, and File.delete cannot remove a
								// non-empty subdirectory, so such entries remain.
								dFile.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// The same variable is reused to empty the app's internal cache directory in the
				// same shallow way.
				cache = getCacheDir();

				if (cache.exists()) {
					try {
						File[] list = cache.listFiles();
						for (File dFile : list) {
							dFile.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The dialog is dismissed only if it is actually showing, because the show() call
				// in onPreExecute may have failed.
				if (mDlg != null && mDlg.isShowing()) {
					mDlg.dismiss();
				}

				String text = getResources().getString(R.string.cache_size);
				// Here the size is recomputed directly on the UI thread rather than through
				// refreshCacheSize, so the label updates right after the toast's triggering work.
				long size = ImageManager3.getInstance(SettingActivity.this).getImageCachesSize(SettingActivity.this);
				size += getApkSize(SettingActivity.this);
				text = String.format(text, String.valueOf(size) + " bytes");

				mTextCacheSize.setText(text);

				Toast.makeText(SettingActivity.this, R.string.cache_deleted, Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				mDlg = new ProgressDialog(SettingActivity.this);
				mDlg.setMessage(getResources().getString(R.string.deleting));
				// show() is guarded so that a failure to display the dialog does not stop the
				// deletion.
				try {
					mDlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// onPreExecute runs on the UI thread first, then doInBackground runs off it, then
		// onPostExecute runs back on the UI thread.
		task.execute((Void) null);
	}
}
