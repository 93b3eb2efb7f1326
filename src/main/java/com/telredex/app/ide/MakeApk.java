/*
 * Builds an APK from a project folder by running tools one after another. aapt writes R.java, ecj
 * compiles it into bin/classes, dx turns that into classes.dex, aapt packages resources into
 * bin/res.apk, ApkBuilder joins them into an unsigned APK, and ZipSigner signs it. Each step
 * records its mode in mCurrentProcess before starting a ToolTask. When the task calls
 * onTaskFinish, a Handler message picks the next step from that mode. After signing, the signed
 * APK is copied to the upload path and the listener gets the result.
 */
package com.telredex.app.ide;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telredex.app.util.FileManager;

import java.io.File;

public class MakeApk implements ToolTask.OnTaskListener{

	private static String RES_APK 			= "res.apk";
	/**
	 * Platform jar on external storage, passed to aapt as -I and to ecj as -bootclasspath.
	 */
	private static String ANDROID_JAR 		= Environment.getExternalStorageDirectory()+"/iconnect/themebot/android-api8.jar";
	private static String UNSIGNED_APK 		= "unsigned.apk";
	private static String SIGNED_APK 		= "signed.apk";
	
	private static String AAPT				= "AAPT";
	private static String ECJ				= "ECJ";
	private static String DX				= "DX";
	private static String APKBUILD			= "ApkBuilder";
	private static String ZIPSIGNER			= "ZipSigner";
	
	/**
	 * Values stored in mCurrentProcess; progressHandler reads them to choose the step that follows
	 * the one that just finished.
	 */
	public static int MODE_MAKE_R			= 0;
	public static int MODE_COMPILE			= 1;
	public static int MODE_JAR_TO_DEX		= 2;
	public static int MODE_MAKE_RESOURCE	= 3;
	public static int MODE_APKBUILD			= 4;
	public static int MODE_ZIPALIGN			= 5;
	public static int MODE_CRUNCH_PNG		= 6;


	public int mCurrentProcess				= 0;
	private String mFolderPath				= null;
	private String mPackageName 			= null;
	private OnMakeApkFileListener mMakeApkFileListener;
	
	/**
	 * Returns as soon as the first step starts; the result arrives later through onFinished, so
	 * the listener may be set any time before the last step finishes.
	 */
	public void makeApkFile(String folderPath, String packageName) {
		mFolderPath 	= folderPath;
		mPackageName 	= packageName;
		startProcess();
	}
	
	public void setOnMakeApkListener(OnMakeApkFileListener listener) {
		mMakeApkFileListener	= listener;		
	}
	
	public interface OnMakeApkFileListener {
		public void onFinished(boolean bSucess);
	}

	
	// 여기서 작업 시작 
	private void startProcess() {
		// 미리 생성되어 있는 bin 폴더를 삭제합니다. make 되는 파일은 bin폴더 하위에 생긴니다.
		deleteBinFolder(mFolderPath);
		makeR(mFolderPath, mPackageName);
	}
	
	// src 폴더에 R.java 파일이 생성됩니다.
	private boolean makeR(String folderPath, String packageName) {
		mCurrentProcess = MODE_MAKE_R;
		String src 	= folderPath+"/src"; 
		String res 	= folderPath+"/res"; 
		// -m with -J makes aapt write R.java under src in directories that follow the manifest
		// package, which compileJavaFile then reads.
		String req = String.format("package -m -J %s -M %s/AndroidManifest.xml -S %s -I %s", src, folderPath, res, ANDROID_JAR);
		excuteToolTask(AAPT, req, 10);
		return false;
	}
	
	public boolean makeCrunchPngFile(String folderPath, String packageName) {
		mCurrentProcess = MODE_CRUNCH_PNG;
		String res = folderPath+"/res";
		String req = String.format("crunch -V -S %s -I %s -C %s", res, ANDROID_JAR, folderPath);
		excuteToolTask(AAPT, req, 0);
		return false;		
	}
	
	// res.apk 를 생성해야 최종적으로 apk를 만드 밑그림이 만들어진다.
	public boolean makeResourceApkFile(String folderPath, String packageName) {
		mCurrentProcess = MODE_MAKE_RESOURCE;

		String res = folderPath+"/res";
		String req = String.format("package -f -M %s/AndroidManifest.xml -S %s -I %s -F %s/bin/%s", folderPath, res, ANDROID_JAR, folderPath, RES_APK);
		excuteToolTask(AAPT, req, 40);
		return false;
	}

	// compile java file
	private boolean compileJavaFile(String folderPath, String packageName) {
		mCurrentProcess = MODE_COMPILE;
		// For example, "com.example.theme" becomes src/com/example/theme/R.java; only that
		// generated file is compiled.
		String replacePackage = packageName.replace(".", "/");
		String req = String.format("-d %s/bin/classes -bootclasspath %s %s/src/%s/R.java", folderPath, ANDROID_JAR, folderPath, replacePackage);
		excuteToolTask(ECJ, req, 20);
		return false;
	}

	// OUTPUT : $PROJECT_PATH/bin/classes.dex convert jar to dex
	private boolean jarToDex(String folderPath, String packageName) {
		mCurrentProcess = MODE_JAR_TO_DEX;
		// Reads the bin/classes directory that ecj filled in the previous step.
		String req = String.format("--dex --output=%s/bin/classes.dex --positions=lines %s/bin/classes", folderPath, folderPath);
		excuteToolTask(DX, req, 30);
		return false;
	}

	// apkbuider 참조
	private boolean apkBuilder(String folderPath) {
		mCurrentProcess = MODE_APKBUILD;
		// res.apk must already exist from the MODE_MAKE_RESOURCE step, and classes.dex from the dx
		// step; -rf also adds files found under src.
		String req = String.format("%s/bin/%s -z %s/bin/%s -f %s/bin/classes.dex -rf %s/src -u",  // -u : 서명하지 않음
								 	folderPath, UNSIGNED_APK, folderPath, RES_APK, folderPath, folderPath);
		Log.d("tag", "apkBuilder "+req);
		excuteToolTask(APKBUILD, req, 50);
		return false;
	}

	/**
	 * The progress value goes to the task before it starts, and the task reports back through
	 * onTaskFinish on this object. An exception while starting is only printed.
	 */
	private void excuteToolTask(String excute, String param, int progress) {
		try {
			ToolTask task = new ToolTask();
			task.setCurrentProgress(progress);
			task.setOnTaskListener(this);
			task.execute(new String[]{excute, param});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// out : $PROJECT_PATH/bin/unsigned.apk 를 $PROJECT_PATH/bin/signed.apk 
	private boolean zipAlign(String folderPath) {
		mCurrentProcess = MODE_ZIPALIGN;
		String unsignedApk = folderPath + "/bin/"+UNSIGNED_APK;
		String signedApk = folderPath + "/bin/"+SIGNED_APK;
		// Reads bin/unsigned.apk and writes bin/signed.apk.
		String req = String.format("-M auto-testkey -I %s -O %s", unsignedApk, signedApk);
		excuteToolTask(ZIPSIGNER, req, 60);
		return false;
	}

	// zipSign이 된후 this is called
	private boolean sendToFile(String folderPath) {
		String signedApk = folderPath + "/bin/"+SIGNED_APK;
		// Returns false only when signing left no file; the result of the copy is not checked.
		File file = new File(signedApk);
		if(file.exists()) {
			FileManager.copyFile(file, FileManager.UPLOAD_APK_FILE_PATH);
			return true;
		}
		return false;
	}

	// 미리 생성되어 있는 bin 폴더를 삭제합니다. make 되는 파일은 bin폴더 하위에 생긴니다.
	private void deleteBinFolder(String folderPath) {

		// src is cleared along with bin and then recreated empty, so any file in src is removed,
		// not just an earlier R.java. mkdir creates only this last directory, so folderPath itself
		// must already exist.
		String src = folderPath+"/src";
		File srcFile = new File(src);
		if(srcFile.exists()) {
			FileManager.deleteRecursive(srcFile);
		}
		srcFile.mkdir();

		String binPath = folderPath+"/bin";
		File file = new File(binPath);
		if(file.exists()) {
			FileManager.deleteRecursive(file);
		}
	}
	
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so MakeApk must be
	 * created on a thread with a Looper, and every later step starts on that thread.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The chain runs MAKE_R, COMPILE, JAR_TO_DEX, MAKE_RESOURCE, APKBUILD, ZIPALIGN, and
			// then sends the result.
			if(mCurrentProcess == MODE_MAKE_R) {
				compileJavaFile(mFolderPath, mPackageName);
			} else if(mCurrentProcess == MODE_COMPILE) { 
				jarToDex(mFolderPath, mPackageName);
			} else if(mCurrentProcess == MODE_JAR_TO_DEX) { 
				makeResourceApkFile(mFolderPath, mPackageName);
			} else if(mCurrentProcess == MODE_MAKE_RESOURCE) { 
				apkBuilder(mFolderPath);
			} else if(mCurrentProcess == MODE_APKBUILD) { 
				zipAlign(mFolderPath);
			} else if(mCurrentProcess == MODE_ZIPALIGN) {
				boolean bSucess = sendToFile(mFolderPath);
				if(mMakeApkFileListener != null) {
					mMakeApkFileListener.onFinished(bSucess);	
				}				
			}
		};
	};

	@Override
	public void onTaskFinish() {
		// The message carries no data; mCurrentProcess alone decides the next step.
		progressHandler.sendEmptyMessage(0);
	}
}
