/*
 * Runs one build step per task: doInBackground picks the tool by name, splits the argument line
 * and returns whether the tool reported success, catching anything it throws. onPostExecute then
 * pushes the progress value set beforehand to whichever theme screen G holds as current, and calls
 * the listener whether the step failed or not. Each step is its own task, so chaining steps is
 * left to the listener.
 */
package com.telredex.app.ide;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.android.sdklib.build.ApkBuilder;
import com.telredex.app.themebot.CustomThemeMainActivity;
import com.telredex.app.themebot.ThemeEditActivity;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zipsigner.ZipSigner;

/**
 * Runs one build tool, execute(tool, argument line), off the UI thread; then hands its progress
 * to the current activity and tells the listener, whether the tool succeeded or not.
 */
public class ToolTask extends AsyncTask<String, Void, Boolean> {

	public interface OnTaskListener {
		void onTaskFinish();
	}

	private static final String TAG = "ToolTask";

	/**
	 * Set before execute and read only in onPostExecute, on the UI thread; the result of the tool
	 * never changes it.
	 */
	private int mProgress = 0;
	private OnTaskListener mListener;

	public void setCurrentProgress(int progress) {
		mProgress = progress;
	}

	public void setOnTaskListener(OnTaskListener listener) {
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Both params are read before the try, so a missing one is not caught. The line is trimmed
		// and split on runs of whitespace: " package -f  -M a.xml" gives [package, -f, -M, a.xml],
		// and a path containing a space becomes two arguments.
		String tool = params[0];
		String[] args = params[1].trim().split("\\s+");
		try {
			if ("AAPT".equals(tool)) {
				return runAapt(args);
			} else if ("ECJ".equals(tool)) {
				return BatchCompiler.compile(args, new PrintWriter(System.out), new PrintWriter(System.err), null);
			} else if ("DX".equals(tool)) {
				return runDx(args);
			} else if ("ApkBuilder".equals(tool)) {
				return runApkBuilder(args);
			} else if ("ZipSigner".equals(tool)) {
				// ZipSigner.main gives no status, so success here only means it returned without
				// throwing.
				ZipSigner.main(args);
				return true;
			}
			Log.e(TAG, "unknown tool " + tool);
		} catch (Throwable e) {
			Log.e(TAG, tool + " failed", e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Activity activity = G.fnGetCurrentActivity();
		if (activity instanceof ThemeEditActivity) {
			((ThemeEditActivity) activity).setCurrentMakeProgress(mProgress);
		} else if (activity instanceof CustomThemeMainActivity) {
			((CustomThemeMainActivity) activity).setCurrentMakeProgress(mProgress);
		}
		if (mListener != null) {
			mListener.onTaskFinish();
		}
	}

	/**
	 * Stderr is merged into stdout and drained before waitFor, so the child cannot block on a full
	 * pipe. Each chunk is logged as read, so one line may be split across log entries. Exit code 0
	 * counts as success.
	 */
	private boolean runAapt(String[] args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(G.AAPT_PATH);
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream out = process.getInputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = out.read(buffer)) != -1) {
			Log.d(TAG, new String(buffer, 0, read));
		}
		return process.waitFor() == 0;
	}

	/**
	 * "--dex --output=F [options] input...": the dexer's own arguments follow --dex.
	 */
	private boolean runDx(String[] args) throws Exception {
		com.android.dx.command.dexer.Main.Arguments arguments = new com.android.dx.command.dexer.Main.Arguments();
		List<String> flags = new ArrayList<String>();
		List<String> inputs = new ArrayList<String>();
		// args[0] is the --dex word and is skipped. Words starting with -- are flags and the rest
		// are input files: "--dex --output=c.dex bin/classes" gives flags [--output=c.dex] and
		// inputs [bin/classes]. A flag whose value is a separate word would be taken as an input.
		for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
			(arg.startsWith("--") ? flags : inputs).add(arg);
		}
		arguments.parseFlags(flags.toArray(new String[flags.size()]));
		arguments.fileNames = inputs.toArray(new String[inputs.size()]);
		arguments.makeOptionsObjects();
		return com.android.dx.command.dexer.Main.run(arguments) == 0;
	}

	/**
	 * "out.apk -z res.apk -f classes.dex -rf srcFolder -u": the zip's entries, the dex, and the
	 * java resources of the source folder, left unsigned.
	 */
	private boolean runApkBuilder(String[] args) throws Exception {
		String res = null, dex = null;
		List<String> sourceFolders = new ArrayList<String>();
		// Parsing starts after args[0], the output apk. Each flag consumes the next word through
		// ++i, and unknown words such as -u are skipped. A flag left last without its value
		// throws, and so does a missing -z, since new File(null) throws; either way the task
		// returns false.
		for (int i = 1; i < args.length; i++) {
			if ("-z".equals(args[i])) {
				res = args[++i];
			} else if ("-f".equals(args[i])) {
				dex = args[++i];
			} else if ("-rf".equals(args[i])) {
				sourceFolders.add(args[++i]);
			}
		}
		ApkBuilder builder = new ApkBuilder(new File(args[0]), new File(res), dex == null ? null : new File(dex),
				(String) null, null);
		for (String folder : sourceFolders) {
			builder.addSourceFolder(new File(folder));
		}
		builder.sealApk();
		return true;
	}
}
