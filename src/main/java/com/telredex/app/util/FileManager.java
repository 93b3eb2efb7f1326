/*
 * Manages the app's working folders on external storage for theme editing, and packs, unpacks,
 * copies and encodes theme files. Callers build the folder tree with makeBasePath or
 * createThemePath; loadTheme then decodes a project's theme.zpts into TEMP_PATH, where editing
 * happens, and saveEditTheme zips TEMP_PATH's res folder and AndroidManifest.xml into the project
 * folder. Encoded files are recognised only by extension: png, xml, jpg and zip pair with ppts,
 * xpts, jpts and zpts, and FileCoder does the byte work. The icon methods list per-category icon
 * sets, either from bundled assets or from folders under ICON_PATH filtered by a hash of the user
 * id.
 */
package com.telredex.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.telredex.packet.pts.IconItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class FileManager {
	/**
	 * Root of every path below; all folders hang off the external storage directory, so each path
	 * here is absolute.
	 */
	public final static String BASE_PATH = Environment.getExternalStorageDirectory() +
			"/iconnect";
	public final static String THEME_PATH = Environment.getExternalStorageDirectory() +
			"/iconnect/themebot";
	public final static String CUSTOM_THEME_DEFAULT_PATH = Environment.getExternalStorageDirectory() +
			"/iconnect/customtheme/.theme";

	/**
	 * Each project is a subfolder named by the caller, holding that project's theme.zpts or
	 * theme.zip.
	 */
	public final static String PROJECT_PATH = THEME_PATH + "/projects";
	/**
	 * Scratch folder that holds the unpacked theme being edited; loadTheme wipes and refills it.
	 */
	public final static String TEMP_PATH = THEME_PATH + "/temp";
	public final static String ICON_PATH = THEME_PATH + "/icons";
	public final static String UPLOAD_PATH = THEME_PATH + "/uploads";
	public final static String ANDROIDJAR_PATH = THEME_PATH + "/android-api8.jar";
	public final static String UPLOAD_APK_FILE_PATH = UPLOAD_PATH + "/signed.apk";


	public final static String TOPTAB_PATH = ICON_PATH + "/toptabs";
	public final static String BUBBLE_PATH = ICON_PATH + "/bubbles";
	public final static String PASSLOCK_INPUT_PATH = ICON_PATH + "/passlockicons";
	public final static String PASSLOCK_NUMBER_PATH = ICON_PATH + "/passlocknumbers";
	public static int TYPE_TAB_ICON = 0;
	public static int TYPE_PASSLOCK_ICON = 1;
	public static int TYPE_PASSLOCK_NUM_ICON = 2;
	public static int TYPE_BUBBLE = 3;

	public static String EXTENSION_PNG = "png";
	public static String EXTENSION_XML = "xml";
	public static String EXTENSION_JPG = "jpg";
	public static String EXTENSION_ZIP = "zip";

	/**
	 * Encoded counterparts of the four plain extensions above; index-for-index pairs are png↔ppts,
	 * xml↔xpts, jpg↔jpts and zip↔zpts.
	 */
	public static String EXTENSION_E_PNG = "ppts";
	public static String EXTENSION_E_XML = "xpts";
	public static String EXTENSION_E_JPG = "jpts";
	public static String EXTENSION_E_ZIP = "zpts";

	public final static String DRAWABLE_HDPI = "/res/drawable-hdpi/";
	public final static String DRAWABLE_XHDPI = "/res/drawable-xhdpi/";
	public final static String COLOR_XML = "/res/color";


	/**
	 * makePath uses File.mkdir, which creates only the last path element, so parents are made
	 * before children: BASE_PATH, then THEME_PATH, then its subfolders. The first call deletes
	 * PROJECT_PATH + "//uploads/" if present.
	 */
	public static void makeBasePath() {
		removeThemePath("/uploads/");
		makePath(BASE_PATH);
		makePath(THEME_PATH);
		makePath(PROJECT_PATH);
		makePath(TEMP_PATH);
		makePath(ICON_PATH);
		makePath(UPLOAD_PATH);
	}

	public static boolean isAndroidJarExist() {
		File file = new File(ANDROIDJAR_PATH);
		if (file.exists() == true)
			return true;
		else
			return false;
	}

	public static void removeAndroidJar() {
		File file = new File(ANDROIDJAR_PATH);
		if (file.exists() == true)
			file.delete();
	}

	public static boolean isExistFile(String filePath) {
		File file = new File(filePath);
		if (file.exists() == true)
			return true;
		else
			return false;
	}

	/**
	 * Clears and recreates TEMP_PATH and UPLOAD_PATH, then unpacks
	 * PROJECT_PATH/<projectName>/theme.zpts into TEMP_PATH. Returns false if decoding or unzipping
	 * throws or if any entry would land outside TEMP_PATH.
	 */
	public static boolean loadTheme(String projectName) {

		removeEditFolder();

		makePath(TEMP_PATH);
		makePath(UPLOAD_PATH);

		String projectPath = PROJECT_PATH + "/" + projectName + "/theme.zpts";

		return unzipFolder(projectPath, TEMP_PATH);
	}

	/**
	 * Deletes both folders with all their contents; callers that still need them must recreate
	 * them, as loadTheme does.
	 */
	public static void removeEditFolder() {
		removeFilePath(TEMP_PATH);
		removeFilePath(UPLOAD_PATH);
	}

	/**
	 * Returns false if the project folder does not exist or if TEMP_PATH lacks res or
	 * AndroidManifest.xml.
	 */
	public static boolean saveEditTheme(String projectName) {
		String path = PROJECT_PATH + "/" + projectName;
		return zipFolder(path);
	}


	/**
	 * Creates a single folder level; the mkdir result is ignored, so a missing parent leaves the
	 * folder uncreated without any signal.
	 */
	private static void makePath(String path)
	{
		File file;

		file = new File(path);
		if (file.exists() == false) {
			file.mkdir();
		}
	}

	/**
	 * folder_name is appended to THEME_PATH with no separator, so it needs a leading "/". Returns
	 * true when the folder did not exist and mkdir was attempted, false when it already existed.
	 */
	public static boolean createThemePath(String folder_name)
	{
		// 기본 경로 생성을 시도한다.
		makeBasePath();

		File file;
		boolean ret =false;

		file = new File(THEME_PATH + folder_name);
		if (file.exists() == false) {
			file.mkdir();
			ret = true;
		}

		return ret;
	}

	/**
	 * The path is resolved under PROJECT_PATH, not THEME_PATH. Existing content is removed
	 * depth-first, and the final delete runs whether or not the path existed.
	 */
	public static void removeThemePath(String folder_name) {
		File file = new File(PROJECT_PATH+ "/" + folder_name);
		if(file.exists()) {
			deleteRecursive(file);
		}

		file.delete();
	}

	public static void removeFilePath(String filePath) {
		File file = new File(filePath);
		if(file.exists()) {
			deleteRecursive(file);
		}
	}

	/**
	 * Returns null when PROJECT_PATH does not exist; otherwise the project folder names that
	 * contain the string FileCoder.getMD5Hash returns for user_id, possibly an empty array.
	 */
	public static String[] getThemes(String user_id) {
		String[] themes;
		File file = new File(PROJECT_PATH);


		if(file.exists() == false)
			themes = null;
		else {
			ArrayList<String> project_list = new ArrayList<String>();
			String md5=FileCoder.getMD5Hash(user_id);

			for(String project : file.list()) {
				if(project.contains(md5)) {
					project_list.add(project);
				}
			}

			themes = project_list.toArray(new String[project_list.size()]);
		}

		return themes;
	}


	/**
	 * Packs TEMP_PATH's res folder and AndroidManifest.xml into targetdir/theme.zip; targetdir
	 * itself is only checked for existence and is not added.
	 */
	private static boolean zipFolder(String targetdir) {
		try {
			// initialize zip params
			ZipParameters parameters = new ZipParameters();
			// compression method 8 = deflate
			parameters.setCompressionMethod(8);
			// Level 1 trades archive size for speed.
			parameters.setCompressionLevel(1);

			// check whether target dir is exists or not.
			File file = new File(targetdir);
			if (file.exists() == false)
				return false;

			// check res folder
			File resfolder = new File(TEMP_PATH + "/res");
			if (resfolder.exists() == false)
				return false;

			// check AndroidManifest.xml
			File maniFestFile = new File(TEMP_PATH +
					"/AndroidManifest.xml");
			if (maniFestFile.exists() == false)
				return false;

			// start to pack zip file.
			File themezip = new File(targetdir + "/theme.zip");
			// An existing theme.zip is removed first so the archive is built from scratch rather
			// than added to.
			if (themezip.exists() == true)
				themezip.delete();


			ZipFile zipFile = new ZipFile(themezip);

			// add folder to zip file.
			zipFile.addFolder(resfolder, parameters);
			zipFile.addFile(maniFestFile, parameters);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Maps a plain file path to its encoded sibling path without touching the disk, e.g.
	 * "/a/b/icon.png" becomes "/a/b/icon.ppts". Any other extension, including ones already
	 * encoded, is returned unchanged.
	 */
	public static String getEncodeUrl(String filePath) {
		String eExt;
		String ext = getExtension(filePath);

		if (EXTENSION_PNG.equals(ext)) {
			eExt = EXTENSION_E_PNG;
		} else if (EXTENSION_JPG.equals(ext)) {
			eExt = EXTENSION_E_JPG;
		} else if (EXTENSION_XML.equals(ext)) {
			eExt = EXTENSION_E_XML;
		} else if (EXTENSION_ZIP.equals(ext)) {
			eExt = EXTENSION_E_ZIP;
		} else {
			return filePath;
		}

		File sourceF = new File(filePath);
		String fileName = getFileName(sourceF.getName());
		String descPath = sourceF.getParent() + File.separator
				+ fileName + "." + eExt;
		return descPath;
	}

	/**
	 * For a .zpts input, the file is first decoded to a sibling with the same base name and .zip,
	 * e.g. theme.zpts to theme.zip, which is unzipped and then deleted. Any other extension is
	 * opened directly as a zip.
	 */
	public static boolean unzipFolder(String filePath, String targetdir)
	{
		try {
			boolean bDeleteDecryptFile =  false;
			String decryptPath=filePath;

			// 다운받은 파일이 암호화된 파일인지 확인한후 복호시킨다.
			String ext = getExtension(filePath);
			if(EXTENSION_E_ZIP.equals(ext)) {
				bDeleteDecryptFile = true;
				File source_file = new File(filePath);
				String fileName = getFileName(source_file.getName());
				decryptPath = source_file.getParent()  +
						File.separator + fileName + ".zip";
				File des = new File(decryptPath);
				FileCoder coder = new FileCoder();

				coder.decrypt(source_file,  des);
			}

			ZipFile zipfile = new ZipFile(decryptPath);
			// Entry names in the archive are read as EUC-KR so that non-ASCII file names extract
			// with the right names.
			zipfile.setFileNameCharset("euc-kr");
			// Every entry is checked before anything is written, so an archive with one bad entry
			// extracts nothing at all.
			boolean bEntriesInside = isEntriesInsideFolder(zipfile, targetdir);
			if (bEntriesInside) {
				zipfile.extractAll(targetdir);
			}

			// The decoded temporary zip is deleted even when the entry check failed, so only the
			// encoded original stays.
			if(bDeleteDecryptFile) {
				File desfile = new File(decryptPath);
				desfile.delete();
			}

			if (!bEntriesInside) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Resolves each entry against targetdir with getCanonicalPath, which removes ".." and symbolic
	 * links, and requires the result to start with targetdir plus a separator. Example: targetdir
	 * /x/temp gives base "/x/temp/"; entry "res/a.png" resolves to "/x/temp/res/a.png" and passes,
	 * while "../evil" resolves to "/x/evil" and fails.
	 */
	private static boolean isEntriesInsideFolder(ZipFile zipfile, String targetdir) throws Exception {
		String basePath = new File(targetdir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		for (Object header : zipfile.getFileHeaders()) {
			String name = ((FileHeader) header).getFileName();
			String entryPath = new File(targetdir, name).getCanonicalPath();
			// The second test admits an entry that resolves to targetdir itself, such as "." or an
			// empty name, whose canonical path lacks the trailing separator.
			if (!entryPath.startsWith(basePath) && !(entryPath + File.separator).equals(basePath)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Children are removed before the folder itself because File.delete does not remove a
	 * non-empty directory; each delete result is ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * Copies each entry directly under the asset folder fromFolder into toFolder under the same
	 * name, replacing existing files. A failure on one file is logged and the loop moves on to the
	 * next.
	 */
	public static void copyAssets(Context context,
								  String fromFolder,
								  String toFolder) {
		AssetManager assetManager = context.getAssets();
		String[] files = null;
		try {
			files = assetManager.list(fromFolder);
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
		}
		for(String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(fromFolder + "/" + filename);
				String toFile = toFolder + "/" + filename;
				File file = new File(toFile);
				if (file.exists())
					file.delete();

				out = new FileOutputStream(file);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch(IOException e) {
				Log.e("tag", "Failed to copy asset file: " + filename, e);
			}
		}
	}

	/**
	 * Copies until read returns -1 through a 1 KB buffer; neither stream is closed here, which is
	 * left to the caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Plain byte copy with no extension handling; returns false for a null or missing source, or
	 * when any stream step throws.
	 */
	public static boolean copyFile(File source_file, String des_path) {
		try {
			if (null == source_file  ||
					false == source_file.exists())
				return false;

			FileInputStream fis=new FileInputStream(source_file); // 읽을파일
			FileOutputStream newfos = new FileOutputStream(des_path); // 복사할파일

			int readcount=0;
			byte[] buffer=new byte[1024];

			// read : Reads up to buffer.length bytes from this stream and
			// stores them in the byte array buffer
			while(true){
				readcount=fis.read(buffer,0,1024);
				if(readcount == -1){
					break;
				}
				newfos.write(buffer,0,readcount);
			}
			newfos.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Copies one asset to toPath. If opening or copying the asset throws, fromAssetPath is retried
	 * as a file on disk through copyFile with decoding on.
	 */
	static public boolean copyFromAssetsFile(Context context, String fromAssetPath,
	String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(fromAssetPath);
			File file = new File(toPath);
			if (file.exists())
				file.delete();

			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int read;

			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}

			in.close();
			out.flush();
			out.close();
			out = null;
			return true;
		} catch(Exception e) {
			return copyFile( fromAssetPath,  toPath,  true);
		}

	}

	/**
	 * With bDecrypt set, a source ending in ppts, xpts or jpts is decoded by FileCoder into toPath
	 * with its encoded extension swapped back, e.g. "x/icon.ppts" to "x/icon.png", and the method
	 * returns there. Otherwise, including zpts sources, the bytes are copied unchanged to toPath
	 * exactly as given.
	 */
	public static boolean copyFile(String fromPath, String toPath,boolean bDecrypt) {
		try {
			File source_file = new File(fromPath);
			if (null != source_file  &&
					true == source_file.exists()) {
				String desPath = toPath;
				if(bDecrypt) {
					desPath = decryptFilePath(toPath);
				}

				// The destination is removed first so a stale file does not survive when the copy
				// or decode writes less.
				File des = new File(desPath);


				if (true == des.exists()) {
					des.delete();
				}

				if (bDecrypt) {
					boolean bEncryptFile = false;
					// 암호화되어있는 아이템일 경우 복호화를 해준다.
					String ext = getExtension(fromPath);
					if (FileManager.EXTENSION_E_PNG.equals(ext) ||
							FileManager.EXTENSION_E_XML.equals(ext) ||
							FileManager.EXTENSION_E_JPG.equals(ext)
							)
						bEncryptFile = true;

					if (bEncryptFile) {
						FileCoder coder = new FileCoder();
						coder.decrypt(source_file, des);
						return true;
					}
				}

				FileInputStream fis=new FileInputStream(source_file); // 읽을파일
				FileOutputStream newfos = new FileOutputStream(toPath); // 복사할파일

				int readcount=0;
				byte[] buffer=new byte[1024];

				// read : Reads up to buffer.length bytes from this stream and
				// stores them in the byte array buffer
				while(true){
					readcount=fis.read(buffer,0,1024);
					if(readcount == -1){
						break;
					}
					newfos.write(buffer,0,readcount);
				}
				newfos.close();
				fis.close();
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	/**
	 * Returns false only if fromFolder cannot be listed; results from nested files and subfolders
	 * are not reported.
	 */
	public static boolean copyFolder(String fromFolder, String toFolder) {
		File fromF = new File(fromFolder);
		File toF = new File(toFolder);

		return copyFolder(fromF, toF);
	}

	/**
	 * Recreates the source tree under targetF with mkdir, one level per recursion, and copies each
	 * file with decoding on, so encoded images and xml arrive as plain files.
	 */
	public static boolean copyFolder(File sourceF, File targetF) {
		File[] ff = sourceF.listFiles();
		boolean bSucess=true;
		if(null == ff) {
			bSucess=false;
		} else {
			for (File file : ff) {
				File temp = new File(targetF.getAbsolutePath()
						+ File.separator + file.getName());
				if (file.isDirectory()) {
					temp.mkdir();
					copyFolder(file, temp);
				} else {
					copyFile(file.getAbsolutePath(), temp.getAbsolutePath(),true);
				}
			}
		}

		return bSucess;
	}

	/**
	 * Returns true as soon as the folder exists; failures on single files are only printed by
	 * encryptFile.
	 */
	public static boolean encryptFolder(String folder) {
		File file = new File(folder);
		if(file.exists()) {
			encryptFolder(file);
			return true;
		}
		return false;
	}

	/**
	 * Walks depth-first and encodes every file whose extension has an encoded counterpart; other
	 * files are left as they are.
	 */
	public static void encryptFolder(File sourceF) {
		File[] ff = sourceF.listFiles();
		if(null != ff) {
			for (File file : ff) {
				if (file.isDirectory()) {
					encryptFolder(file);
				} else {
					String filePath = file.getAbsolutePath();
					encryptFile(filePath);
				}
			}
		}
	}

	/**
	 * Writes the encoded copy beside the original, e.g. "a/bg.jpg" to "a/bg.jpts", and deletes the
	 * original only when encrypt does not throw. Files with other extensions are skipped.
	 */
	public static void encryptFile(String filePath) {
		File file = new File(filePath);
		FileCoder coder = new FileCoder();
		String ext = getExtension(file.getName());
		String enc_ext;
		if (EXTENSION_PNG.equals(ext)) {
			enc_ext = EXTENSION_E_PNG;
		} else if (EXTENSION_XML.equals(ext)) {
			enc_ext = EXTENSION_E_XML;
		} else if (EXTENSION_JPG.equals(ext)) {
			enc_ext = EXTENSION_E_JPG;
		} else if (EXTENSION_ZIP.equals(ext)) {
			enc_ext = EXTENSION_E_ZIP;
		} else {
			return;
		}
		String encPath = file.getParent() + File.separator
				+ getFileName(file.getName())
				+ "." + enc_ext;

		File tempFile = new File(encPath);
		try
		{
			coder.encrypt(file,  tempFile);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text after the last dot; with no dot, lastIndexOf gives -1 and the whole string
	 * comes back, e.g. "readme" gives "readme".
	 */
	public static String getExtension(String fileStr){
		return fileStr.substring(fileStr.lastIndexOf(".")+1,fileStr.length());
	}


	/**
	 * Returns the text before the last dot, e.g. "theme.zpts" gives "theme"; the name must contain
	 * a dot or substring throws.
	 */
	public static String getFileName(String fileStr){
		return fileStr.substring(0,fileStr.lastIndexOf("."));
	}


	/**
	 * Reverse of getEncodeUrl: "/a/icon.ppts" becomes "/a/icon.png"; paths without an encoded
	 * extension are returned as given.
	 */
	public static String decryptFilePath(String filePath) {
		String eExt;
		String ext = getExtension(filePath);

		if (EXTENSION_E_PNG.equals(ext)) {
			eExt = EXTENSION_PNG;
		} else if (EXTENSION_E_JPG.equals(ext)) {
			eExt = EXTENSION_JPG;
		} else if (EXTENSION_E_XML.equals(ext)) {
			eExt = EXTENSION_XML;
		} else if (EXTENSION_E_ZIP.equals(ext)) {
			eExt = EXTENSION_ZIP;
		} else {
			return filePath;
		}

		File source_file=new File(filePath);
		String fileName = getFileName(source_file.getName());
		String encryptPath = source_file.getParent()  +
				File.separator + fileName + "." + eExt;


		return encryptPath;
	}

	/**
	 * Same mapping as getEncodeUrl but the extension is read from the file name alone, so a dot in
	 * a folder name does not count.
	 */
	public static String encryptFilePath(String filePath) {
		File file = new File(filePath);

		String enc_ext;
		String ext = getExtension(file.getName());

		if (EXTENSION_PNG.equals(ext)) {
			enc_ext = EXTENSION_E_PNG;
		} else if (EXTENSION_XML.equals(ext)) {
			enc_ext = EXTENSION_E_XML;
		} else if (EXTENSION_JPG.equals(ext)) {
			enc_ext = EXTENSION_E_JPG;
		} else if (EXTENSION_ZIP.equals(ext)) {
			enc_ext = EXTENSION_E_ZIP;
		} else {
			return filePath;
		}

		String encPath = file.getParent() + File.separator
				+ getFileName(file.getName())
				+ "." + enc_ext;
		return encPath;
	}

	public static boolean isEncryptFile(String filePath) {
		File file = new File(filePath);
		String ext = getExtension(file.getName());

		if (EXTENSION_E_PNG.equals(ext)) {
			return true;
		} else if (EXTENSION_E_XML.equals(ext)) {
			return true;
		} else if (EXTENSION_E_JPG.equals(ext)) {
			return true;
		} else if (EXTENSION_E_ZIP.equals(ext)){
			return true;
		} else {
			return false;
		}
	}




	/**
	 * Returns null for any type outside the four TYPE_ values.
	 */
	public static String getCategoryBasePath(int type) {
		String basePath=null;

		if(type == TYPE_TAB_ICON) {
			basePath = TOPTAB_PATH;
		} else if(type == TYPE_PASSLOCK_ICON) {
			basePath = PASSLOCK_INPUT_PATH;
		} else if(type == TYPE_PASSLOCK_NUM_ICON) {
			basePath = PASSLOCK_NUMBER_PATH;
		}else if(type == TYPE_BUBBLE){
			basePath = BUBBLE_PATH;
		}
		return basePath;
	}

	/**
	 * Lists folders under the category's base path whose names contain the hash of user_id; null
	 * when that base path does not exist.
	 */
	public static String[] getCategoryIconList(String user_id, int type) {
		String basePath = getCategoryBasePath(type);

		String[] iconList = null;

		File file = new File(basePath);
		if(file.exists() == false)
			iconList = null;
		else {
			String md5=FileCoder.getMD5Hash(user_id);
			ArrayList<String> categoryList = new ArrayList<String>();
			for(String category : file.list()) {
				if(category.contains(md5)) {
					categoryList.add(category);
				}
			}
			iconList =  categoryList.toArray(new String[categoryList.size()]);
		}

		return iconList;
	}

	/**
	 * These names match the asset folder names read by the thumbnail and base item methods below.
	 */
	public static String BASE_ICON_TAB_ICON = "toptabs";
	public static String BASE_ICON_PASSLOCK_ICON = "passlockicons";
	public static String BASE_ICON_PASSLOCK_NUMBER = "passlocknumbers";
	public static String BASE_ICON_BUBBLES = "bubbles";

	/**
	 * Loads the bundled icon.png for the category from assets; any failure, or a type outside the
	 * four known values, yields null.
	 */
	public static Bitmap getCategoryBaseIconThumb(Context context, int type) {
		Bitmap bitmap = null;

		try {
			if(type == TYPE_TAB_ICON) {
				bitmap =   BitmapFactory.decodeStream(context.getAssets().open("toptabs/icon.png"));
			} else if(type == TYPE_PASSLOCK_ICON) {
				bitmap =   BitmapFactory.decodeStream(context.getAssets().open("passlockicons/icon.png"));
			} else if(type == TYPE_PASSLOCK_NUM_ICON) {
				bitmap =   BitmapFactory.decodeStream(context.getAssets().open("passlocknumbers/icon.png"));
			} else if(type == TYPE_BUBBLE) {
				bitmap =   BitmapFactory.decodeStream(context.getAssets().open("bubbles/icon.png"));
			}
		} catch(Exception e) {}

		return bitmap;
	}

	/**
	 * Builds the path only; the encoded thumbnail icon.ppts is not checked for existence.
	 */
	public static String getCategoryIconThumbPath(String folderName, int type) {
		String basePath = getCategoryBasePath(type);
		String iconPath = basePath + "/" + folderName + "/icon.ppts";

		return iconPath;
	}

	/**
	 * The four keypad tables are index-aligned: entry i is the same key in each, 0 to 9 then back,
	 * eleven in all, with _n for normal and _p for pressed images.
	 */
	private static String mStrKeyPadImages[] = {
			"num_0_n.ppts", "num_1_n.ppts", "num_2_n.ppts",
			"num_3_n.ppts", "num_4_n.ppts", "num_5_n.ppts",
			"num_6_n.ppts", "num_7_n.ppts", "num_8_n.ppts",
			"num_9_n.ppts", "num_back_n.ppts"
	};
	private static String mStrKeyPadSelectedImages[] = {
			"num_0_p.ppts", "num_1_p.ppts", "num_2_p.ppts",
			"num_3_p.ppts", "num_4_p.ppts", "num_5_p.ppts",
			"num_6_p.ppts", "num_7_p.ppts", "num_8_p.ppts",
			"num_9_p.ppts", "num_back_p.ppts"
	};

	private static String mStrKeyPadAssetImages[] = {
			"num_0_n.png", "num_1_n.png", "num_2_n.png",
			"num_3_n.png", "num_4_n.png", "num_5_n.png",
			"num_6_n.png", "num_7_n.png", "num_8_n.png",
			"num_9_n.png", "num_back_n.png"
	};
	private static String mStrKeyPadAssetSelectedImages[] = {
			"num_0_p.png", "num_1_p.png", "num_2_p.png",
			"num_3_p.png", "num_4_p.png", "num_5_p.png",
			"num_6_p.png", "num_7_p.png", "num_8_p.png",
			"num_9_p.png", "num_back_p.png"
	};

	/**
	 * Builds items from bundled assets and marks each isBaseItem. For tab and passlock icons,
	 * unSelectedFilePath is the asset path and selectedFilePath only the bare file name; for
	 * bubbles, each subfolder contributes its thumb.png and its folder name. Any exception makes
	 * the whole result null.
	 */
	public static IconItem[] getCategoryBaseIconSubItemList(Context context, int type) {
		IconItem[] iconPaths = null;


		try {
			String assetPath = "";
			if(type == TYPE_TAB_ICON) {
				String basePath = "toptabs/images";

				ArrayList<IconItem> iconItemList = new ArrayList<IconItem>();

				String[] pathes = context.getAssets().list(basePath);

				for(String temp : pathes) {
					IconItem item = new IconItem();
					item.unSelectedFilePath = assetPath + basePath + "/" + temp;
					item.selectedFilePath = temp;
					item.isBaseItem = true;

					iconItemList.add(item);
				}

				iconPaths =  iconItemList.toArray(new IconItem[iconItemList.size()]);
			} else if(type == TYPE_PASSLOCK_ICON) {
				String basePath = "passlockicons/images";

				ArrayList<IconItem> iconItemList = new ArrayList<IconItem>();

				String[] pathes = context.getAssets().list(basePath);

				for(String temp : pathes) {
					IconItem item = new IconItem();
					item.unSelectedFilePath = assetPath + basePath + "/" + temp;
					item.selectedFilePath = temp;
					item.isBaseItem = true;

					iconItemList.add(item);
				}

				iconPaths =  iconItemList.toArray(new IconItem[iconItemList.size()]);
			} else if(type == TYPE_PASSLOCK_NUM_ICON) {
				String basePath = "passlocknumbers/images";

				ArrayList<IconItem> iconItemList = new ArrayList<IconItem>();

				// Keypad items come from the fixed tables, so all eleven pairs are returned
				// without checking that the assets exist.
				for(int i=0;i < mStrKeyPadAssetImages.length;i++) {
					String unSelectPath = assetPath + basePath + "/" + mStrKeyPadAssetImages[i];
					String selectPath = assetPath + basePath + "/" + mStrKeyPadAssetSelectedImages[i];

					IconItem item = new IconItem();
					item.unSelectedFilePath = new String(unSelectPath);
					item.selectedFilePath = new String(selectPath);
					item.isBaseItem = true;
					iconItemList.add(item);
				}

				iconPaths =  iconItemList.toArray(new IconItem[iconItemList.size()]);
			}else if(type == TYPE_BUBBLE) {
				ArrayList<IconItem> iconItemList = new ArrayList<IconItem>();

				String basePath = "bubbles/files";

				String[] pathes = context.getAssets().list(basePath);

				for(String temp : pathes) {
					String fullPath = assetPath + basePath + "/" + temp + "/" + "thumb.png";
					IconItem item = new IconItem();
					item.unSelectedFilePath = fullPath;
					item.selectedFilePath = temp;
					item.isBaseItem = true;

					iconItemList.add(item);
				}

				iconPaths =  iconItemList.toArray(new IconItem[iconItemList.size()]);
			}
		} catch(Exception e) {}



		return iconPaths;
	}

	/**
	 * Reads a user-installed category folder rather than assets, so isBaseItem stays unset.
	 * Returns null when the expected folder is missing.
	 */
	public static IconItem[] getCategoryIconSubItemList(String folderName, int type) {
		String basePath = getCategoryBasePath(type);
		IconItem iconPaths[] = null;

		if(type == TYPE_BUBBLE) {
			String thumbBasePath = basePath + "/" + folderName + "/files";

			File file = new File(thumbBasePath);
			if(file.exists() == false) {
				iconPaths = null;
			} else {
				ArrayList<IconItem> iconItemList = new ArrayList<IconItem>();

				String[] fileList = file.list();

				// Each bubble style is a subfolder; its encoded thumbnail path goes in
				// unSelectedFilePath and the subfolder name in selectedFilePath.
				for(String temp : fileList) {
					String fullPath = thumbBasePath + "/" + temp + "/" + "thumb.ppts";
					IconItem item = new IconItem();
					item.unSelectedFilePath = fullPath;
					item.selectedFilePath = temp;

					iconItemList.add(item);
				}

				iconPaths =  iconItemList.toArray(new IconItem[iconItemList.size()]);
			}
		} else if(type == TYPE_PASSLOCK_NUM_ICON) {
			String imagePath = basePath + "/" + folderName + "/images";

			File file = new File(imagePath);
			if(file.exists() == false)
				iconPaths = null;
			else {
				ArrayList<IconItem> iconItemList = new ArrayList<IconItem>();

				for(int i=0;i < mStrKeyPadImages.length;i++) {
					String unSelectPath = imagePath + "/" + mStrKeyPadImages[i];
					String selectPath = imagePath + "/" + mStrKeyPadSelectedImages[i];

					File temp1 = new File(unSelectPath);
					File temp2 = new File(selectPath);

					// A key is included only when both its normal and pressed images exist, so the
					// list can hold fewer than eleven entries.
					if(temp1.exists() == false  || temp2.exists() == false)
						continue;

					IconItem item = new IconItem();
					item.unSelectedFilePath = new String(unSelectPath);
					item.selectedFilePath = new String(selectPath);

					iconItemList.add(item);
				}

				iconPaths =  iconItemList.toArray(new IconItem[iconItemList.size()]);
			}
		} else {
			String imagePath = basePath + "/" + folderName + "/images";

			File file = new File(imagePath);
			if(file.exists() == false)
				iconPaths = null;
			else {
				String[] fileList = file.list();

				// File.list gives no fixed order, so which file lands first depends on the
				// listing.
				int pos = 1;
				if (null == fileList || 0 == fileList.length) {
					iconPaths = null;
				} else {
					iconPaths = new IconItem[fileList.length];

					// the last file goes first, the others follow shifted by one
					iconPaths[0] = new IconItem();
					iconPaths[0].unSelectedFilePath = new String(imagePath + "/" + fileList[fileList.length -1]);

					// Worked example: a listing [a, b, c] gives items [c, a, b]; slot i takes file
					// i-1, so every file is used once. selectedFilePath is never set here.
					for (int i = pos; i < fileList.length; i++) {
						String iconPath = imagePath + "/" + fileList[i - 1];
						iconPaths[i] = new IconItem();
						iconPaths[i].unSelectedFilePath = new String(iconPath);
					}
				}
			}

		}

		return iconPaths;

	}

}
