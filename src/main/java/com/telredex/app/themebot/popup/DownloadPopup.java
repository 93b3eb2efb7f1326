/*
 * Shows a dialog with a progress wheel while a theme file is paid for and then fetched into a
 * folder on external storage by a background task. showDownloadPopup stores the activity, theme
 * and target folder, builds the dialog, then starts downloadTheme, which needs those fields set
 * first. The background step asks the shop server to deduct points, maps its result code to a
 * status token, streams the file from the returned URL and reports byte counts to the wheel. The
 * UI step turns each token into a toast or a listener call and dismisses the dialog; cancelRequest
 * stops the task through a static field.
 */
package com.telredex.app.themebot.popup;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import com.telredex.app.pts.network.PTSSession;
import com.telredex.app.pts.network.ServerList;
import com.telredex.app.pts.network.SessionHolder;
import com.telredex.app.themebot.R;
import com.telredex.app.util.ProgressWheel;
import com.telredex.app.util.RecycleUtils;
import com.telredex.packet.pts.DownloadItem;
import com.telredex.packet.pts.Packet;
import com.telredex.packet.pts.Request;
import com.telredex.packet.pts.ThemeItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadPopup {
	
	public static final int DOWNLOAD_SUCCESS = 0;
	public static final int DOWNLOAD_NOT_ENOUGH_POINT = 5;
	public static final String DOWNLOAD_RESULT_SESSION_EXPIRED = "sesion_expired";
	public static final String DOWNLOAD_RESULT_POINT_ERROR = "point_download";
	public static final String DOWNLOAD_RESULT_IO_ERROR = "io_error";
	public static final String DOWNLOAD_RESULT_FAILD = "faild";
	public static final String HEADER_KEY_RESULT_POINT_PAID = "result_point_paid";
	
	private String mTargetSdcardPath;
	
	private boolean running = false;
	private int mProgress = 0;
	private long mMax = 0;
	private ThemeItem mThemeItem;
	private Activity mActivity;
	private Dialog mDialog;
	private TextView mTextDownloadState;
	private ProgressWheel mProgressWheel;
	
	/**
	 * Static, so it holds only the most recently started task across all instances, and
	 * cancelRequest cancels that one.
	 */
	public static AsyncTask<?, ?, ?> mTask;
	
	private OnDownLoadPopupListener onDownLoadPopupListener;
	
	public void setOnDownloadListener(OnDownLoadPopupListener onDownLoadPopupListener) {
		this.onDownLoadPopupListener = onDownLoadPopupListener;
	}
	
	/**
	 * onDownloadPopupEvent receives 0 and the saved file's absolute path on success;
	 * onMoveToIADPage is called only when the server reply maps to the point-shortage token.
	 */
	public interface OnDownLoadPopupListener {
		public void onDownloadPopupEvent(int eventType, String result);
		public void onMoveToIADPage();
	}
	
	/**
	 * Frees the wheel's own resources first, then its view tree; any exception is swallowed so
	 * teardown code can call this at any time.
	 */
	public void recycle() {
		try {
			if (mProgressWheel != null) mProgressWheel.recycle();
			RecycleUtils.recursiveRecycle(mProgressWheel);
			System.gc();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Must run on the UI thread, because the dialog is built and the task started from here; the
	 * activity must stay usable, since toasts and callbacks use it after the download.
	 */
	public void showDownloadPopup(Activity activity, ThemeItem data, String targetSdcardPath) {
		this.mActivity = activity;
		this.mThemeItem = data;
		this.mTargetSdcardPath = targetSdcardPath;
		
		mDialog = new Dialog(mActivity, R.style.CustomBlankDialog);
		mDialog.setContentView(R.layout.popup_theme_download_layout);

    	//다운로드 정보 표시
    	mTextDownloadState = (TextView)mDialog.findViewById(R.id.download_text);
    	//다운로드 예독
    	mProgressWheel = (ProgressWheel) mDialog.findViewById(R.id.download_progress);
    	// With both cancel paths off, only a result, an error token or onCancelled dismisses the
    	// dialog.
    	mDialog.setCancelable(false);
    	mDialog.setCanceledOnTouchOutside(false);
    	mDialog.show();
    	
    	downloadTheme();
	}

	/**
	 * 다운로드 파일 위치 
	 */
	public String getDownloadfilePath() {
		// Returns null until showDownloadPopup has set the theme; otherwise it is built from the
		// same folder and fileName the task writes to.
		if (mThemeItem != null) {
			return Environment.getExternalStorageDirectory() + "/" + mTargetSdcardPath + "/" + mThemeItem.fileName;	
		}
		return null;
	}
	/**
	 * 테마 파일을 다운로드하고 진행 상황을 다이얼로그에 표시함.
	 */
	public synchronized void downloadTheme() {
		// Reads mThemeItem, mTargetSdcardPath, mActivity, mDialog and mProgressWheel, so
		// showDownloadPopup must have set them before this runs.
		mProgressWheel.setMode(ProgressWheel.DOWNLOADMODE);
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			private long mDownloadStartTime;
			private boolean mDownloadCancelRequested = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mDownloadCancelRequested = false;
				
				// mMax is the expected size in bytes; it decides below whether an existing file
				// can be reused and it scales the progress wheel.
				mMax = mThemeItem.fileSize;
			}
			
			@Override
			protected String doInBackground(String... params) {
				// onPreExecute has just cleared the flag, so only onCancelled can have set it.
				if (mDownloadCancelRequested) {
					return null;
				}
				
            	mDownloadStartTime = SystemClock.uptimeMillis();
            	
            	// 파일 저장 위치 찾기
            	File sdDir = Environment.getExternalStorageDirectory();
        		// Creates the folder and any missing parents under external storage.
        		File outPath = new File(sdDir, mTargetSdcardPath);
        		if (!outPath.exists()) {
        			outPath.mkdirs();
        		}
    	    	
        		// 없는 파일일 경우 다운로드함.
        		long fileSize = mThemeItem.fileSize;
        		String filePath = null;
        		try {
        			File outFile = new File(outPath, params[0]);
        			// A name that resolves outside the folder, such as one containing "../",
        			// yields null, which onPostExecute reports as a missing file.
        			if (!isInsideFolder(outPath, outFile)) {
        				return null;
        			}

	    	    	// A file is reused only when it exists and its length equals a positive mMax;
	    	    	// mMax of 0, or an earlier copy that is shorter, forces a new charge and
	    	    	// download.
	    	    	if (!outFile.exists() || mMax <= 0 || outFile.length() != mMax) {
	    	    		try {
    	    				//포인트 차감
    	    				Request req = new Request("themebot_shop");
    	                    req.params.put("req", "download_item");
    	                    req.params.put("id", String.valueOf(mThemeItem.id));
    	                    if (SessionHolder.ACCOUNT_INFO != null && SessionHolder.ACCOUNT_INFO.sessionId != null) req.params.put("sid", SessionHolder.ACCOUNT_INFO.sessionId);
    	                    // Sends the item id, plus the session id when logged in; the reply
    	                    // supplies the result code, the points used, and the path and URL for
    	                    // the actual download.
    	                    final DownloadItem res = (DownloadItem) PTSSession.sendPacket(ServerList.getUrlByServerType("themebot_shop"), new Packet<Request>(req)).getData();
    	                    if(res == null) {
    	                    	//io 에러
    	                    	return DOWNLOAD_RESULT_IO_ERROR;
    	                    }
    	                    // Only these three codes stop the download; any other result code goes
    	                    // on to fetch the file.
    	                    if(res.result.equals("2001")) {
    	                    	//포인트 부족
    	                    	return DOWNLOAD_RESULT_POINT_ERROR;
    	                    } else if(res.result.equals("400")) {
    	                    	//세션만료
    	                    	return DOWNLOAD_RESULT_SESSION_EXPIRED;
    	                    } else if(res.result.equals("-1")) {
    	                    	//fail
    	                    	return DOWNLOAD_RESULT_FAILD;
    	                    }
    	                    
    	                    if (mThemeItem.point > 0) {
	    	                    // doInBackground cannot touch views, so the toast is posted to the
	    	                    // UI thread.
	    	                    mActivity.runOnUiThread(new Runnable() {
	    	                    	public void run () {
	    	                    		// Point가 표시되는 유료아이템 경우에만 차감 메시지 표시.
	    	                    		if (res.point != null) {
	    	                    			String message = mActivity.getString(R.string.used_x_point, res.point);
	        	                    		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
	    	                    		}
    	                    		}
    	                    	});
    	                    }

    	                    //다운로드를 위한 URL 호출
    	                    Request downloadReq = new Request("themebot_shop");
	    					downloadReq.params.put("path", res.path);
	    					// The second request sends res.path to res.url and returns the open
	    					// input stream together with the HTTP post behind it.
	    					PTSSession.PTSStream stream = PTSSession.sendPacketForStream(res.url, new Packet<Request>(downloadReq));
	    							
		    	    		outFile.createNewFile();
		    	    		
		    	        	FileOutputStream fos = new FileOutputStream(outFile);

		    	        	int read;
		    	        	int sum = 0;
		    	        	// sum is the running byte total published after each 4096-byte block.
		    	        	byte[] buf = new byte[4096];
		    	    		while ((read = stream.istream.read(buf)) != -1) {
		    	    			fos.write(buf, 0, read);

		    	    			sum += read;
		    	    			publishProgress(sum);

		    	    			// Checked after each block is written, so a cancel takes effect
		    	    			// only after the current write; abort ends the HTTP request.
		    	    			if (mDownloadCancelRequested || isCancelled()) {
		    	    				stream.httpPost.abort();
		    	    				break;
		    	    			}
		    	    		}
		    	    		
		    	    		// Close failures are ignored so that the path can still be returned.
		    	    		try {
		    	    			stream.istream.close();
		    	    		} catch (Exception e) {
		    	    		}
		    	    		try {
		    	    			fos.close();
		    	    		} catch (Exception e) {
		    	    		}
		    	    		
		    	    		// Counted only for a download that was not cancelled.
		    	    		if (!mDownloadCancelRequested && !isCancelled()) {
		    	    			updateDownloadCount(mThemeItem);
		    	    		}

    	        			// The wait holds the result until this many milliseconds have passed
    	        			// since mDownloadStartTime; at 0 no sleep happens.
    	        			long downloadSleepTimeMillis = 0;

    	        			try {
                    			long endTime = SystemClock.uptimeMillis();
                    			long passedTime = endTime - mDownloadStartTime;
                    			if (passedTime < downloadSleepTimeMillis)
                    				Thread.sleep(downloadSleepTimeMillis - passedTime);
	                    	} catch (Exception e) {
	                    		e.printStackTrace();
	                    	}
	    	    		} catch (Exception e) {
	    	    			// A broken charge reply or download is reported as a failure, not a path.
	    	    			e.printStackTrace();
	    	    			return DOWNLOAD_RESULT_FAILD;
	    	    		}
	    	    	}
	    	    	// Reached both after a fresh download and when an existing file was reused.
	    	    	filePath = outFile.getAbsolutePath();
        		} catch (Exception e) {
        			
        		}
        		// Stays null when the outer catch fired, for example if resolving canonical paths
        		// failed.
        		return filePath;
			}
	    	
			@Override
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				
				//파일 없을 경우
				if(result == null || mDownloadCancelRequested) {
					// A null result means a path outside the folder or an exception before the
					// file was handled.
					Toast.makeText(mActivity, R.string.not_exist_file, Toast.LENGTH_SHORT).show();
					mDialog.dismiss();
					return;
                } else if(result.equals(DOWNLOAD_RESULT_IO_ERROR)) {
                    //io 에러
                	mDialog.dismiss();
                	// An IO error closes the dialog with no message.
                	return;
                } else if(result.equals(DOWNLOAD_RESULT_POINT_ERROR)) {
                	//잔액 부족
                	if(onDownLoadPopupListener != null) {
                		// On a point shortage the listener is asked to open its page before the
                		// dialog closes.
                		onDownLoadPopupListener.onMoveToIADPage();
                	}
                	mDialog.dismiss();
                	return;
                } else if(result.equals(DOWNLOAD_RESULT_SESSION_EXPIRED)) {
                    Toast.makeText(mActivity, R.string.session_expired, Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    return;
                } else if(result.equals(DOWNLOAD_RESULT_FAILD)) {
                	Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                	mDialog.dismiss();
                	return;
                }
				
				//잠시 후에 onDownloadPopupEvent
            	new Handler().postDelayed(new Runnable() {
    	        	// Reached on success only; the listener then gets 0 with the file path.
    	        	public void run() {
    	        		//success
            			if(onDownLoadPopupListener != null) onDownLoadPopupListener.onDownloadPopupEvent(0, result);
            			// Failures here are ignored.
            			try {
            				mDialog.dismiss();	
            			} catch (Exception e) {

						}
            			
    	        		}
    	        }, 100L);
			}

            @Override
            protected void onProgressUpdate(Integer... values) {
            	super.onProgressUpdate(values);
            	
            	if (values != null) {
            		int read = values[0];
            		// Float math avoids int overflow of read * 360; for example mMax 8192 and read
            		// 4096 give 180, half the wheel.
            		int pTemp = (int)(read * 360.0F / mMax);                                                        
            		mProgressWheel.setProgress(pTemp);
            	}

            }

            @Override
			protected void onCancelled() {
				super.onCancelled();
				// Runs on the UI thread instead of onPostExecute; the flag makes the read loop
				// stop at its next check.
				mDownloadCancelRequested = true;
				
				Toast.makeText(mActivity, R.string.canceled, Toast.LENGTH_SHORT).show();
				mDialog.dismiss();
            }

		};
		mTask = task;
		// The theme's file name arrives in doInBackground as params[0].
		task.execute(mThemeItem.fileName);
	}

	public void cancelRequest() {
		// Passing true also interrupts the background thread.
		if (mTask != null) mTask.cancel(true);
	}

	/**
	 * Adds a trailing separator before the prefix test, so with base "/sdcard/themes" a file in
	 * "/sdcard/themes2" does not match "/sdcard/themes/".
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return filePath.startsWith(basePath);
	}
	
	///////////////////////////////////////////
	////// 기타
	public static void updateDownloadCount(ThemeItem mThemeItem) {
		//테마 다운로드수 증가
		try {
			// Uses the item's own serverType rather than the shop server; any failure is
			// swallowed, so the count is best effort.
			Request req = new Request(mThemeItem.serverType);
			req.params.put("req", "update_download_count");
			req.params.put("id", String.valueOf(mThemeItem.id));
			PTSSession.sendPacket(ServerList.getUrlByServerType( mThemeItem.serverType), new Packet<Request>(req));
		} catch (Exception e) {

		}
	}
	
}
