/*
 * Wraps Universal Image Loader as a lazily created singleton and adds helpers for local bitmaps
 * and cache folders. The constructor configures and initializes the shared ImageLoader once, with
 * a disk cache, a LIFO queue and two display option sets that differ only in a 250 ms or zero
 * start delay. The display and load methods pass URLs to that loader, optionally percent-encoding
 * the file name part first. Local files are decoded down-sampled through computeSampleSize,
 * bitmaps are saved as PNG files, and cache folders on external storage or in the app cache dir
 * are sized and emptied.
 */
package com.telredex.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.telredex.app.themebot.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;

public class ImageManager3 {

    private static ImageManager3 mInstance;

    /**
     * The first call builds the instance and initializes the loader; later calls ignore their
     * context and return the same object.
     */
    public static ImageManager3 getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ImageManager3(context);
        return mInstance;
    }

    /**
     * Receives the decoded bitmap, or null when loading failed or was cancelled.
     */
    public interface OnloadImageCompleteListener {
        public void onLoadImageComplete(Bitmap bitmap);
    }

    /**
     * This initializer runs before the constructor body, so it holds the shared loader that the
     * constructor then initializes.
     */
    private ImageLoader uImageLoader = ImageLoader.getInstance();
    private ImageLoaderConfiguration config;
    private DisplayImageOptions options;
    private DisplayImageOptions noDelayoptions;

    /**
     * 3 * 1024 * 1024 = 3,145,728 is the pixel cap and 2048 the minimum side used when
     * getBitmap(File) picks a sample size.
     */
    public static final int FULLIMAGE_MAX_NUM_PIXELS = 3 * 1024 * 1024;
    public static final int FULLIMAGE_TARGET_SIZE = 2048;

    private ImageManager3(Context context) {

        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 16;

        // Threads run one step below normal priority, only one size of each image is kept in
        // memory, and the disk cache holds up to 5000 files or 300 MB under MD5 names. LIFO means
        // the most recent request starts first, with at most 3 running at once.
        config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 1).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileCount(5000)
                .diskCacheSize(300 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(3).build();

        // Both option sets show a transparent placeholder, skip the memory cache, keep files on
        // disk, honour EXIF orientation and decode as RGB_565 at two bytes per pixel.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.color.transparent)
                .cacheInMemory(false).cacheOnDisk(true).delayBeforeLoading(250).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        noDelayoptions = new DisplayImageOptions.Builder().showImageOnLoading(R.color.transparent)
                .cacheInMemory(false).cacheOnDisk(true).delayBeforeLoading(0).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Must run before any display or load call; getInstance ensures this by constructing the
        // object first.
        ImageLoader.getInstance().init(config);

    }

    public void displayImageF(String url, ImageView imageview){
        uImageLoader.displayImage(url, imageview, options);

    }

    /**
     * With encoding set, only the last path segment is percent-encoded before display.
     */
    public void displayImage(String url, ImageView imageview,boolean encoding){
        if(encoding){
            displayImage(encodingUrl(url),imageview);
        }else{
            displayImage(url,imageview);
        }
    }

    /**
     * The directory prefix is kept as is and only the name after the last separator is encoded as
     * UTF-8. URLEncoder turns spaces into plus signs, so those become %20, and encoded tabs (%09)
     * are dropped. For example, /a/my pic.png becomes /a/my%20pic.png. On any exception the input
     * comes back unchanged.
     */
    public String encodingUrl(String url){
        String encodeUrl = url;
        try {
            encodeUrl = FilenameUtils.getFullPath(url) + URLEncoder.encode(FilenameUtils.getName(url), "utf-8").replace("+", "%20");
            encodeUrl = encodeUrl.replace("%09","");
        } catch (Exception e) {
        }
        return encodeUrl;
    }
    public void displayImage(String url, ImageView imageview) {
        uImageLoader.displayImage(url, imageview, options);
    }

    public void displayImageNodelay(String url, ImageView imageview) {
        uImageLoader.displayImage(url, imageview, noDelayoptions);

    }

    /**
     * Loads synchronously and blocks the calling thread; any exception yields null.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        try {

            bitmap = uImageLoader.loadImageSync(url);

        } catch (Exception ex) {

        }
        return bitmap;

    }

    public Bitmap getBitmap(String url,boolean encode) {
        Bitmap bitmap = null;
        try {

            bitmap = encode?uImageLoader.loadImageSync(encodingUrl(url)):uImageLoader.loadImageSync(url);

        } catch (Exception ex) {

        }
        return bitmap;

    }

    /**
     * Loads without a target view; the listener gets the bitmap on completion and null on failure
     * or cancellation, and a null listener is allowed.
     */
    public void loadImage(String url, boolean isNoDelay,final OnloadImageCompleteListener listener) {

        DisplayImageOptions op = options;
        if(isNoDelay)
            op = noDelayoptions;


        uImageLoader.loadImage(url, op, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(listener!=null)
                    listener.onLoadImageComplete(null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                if(listener!=null)
                    listener.onLoadImageComplete(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if(listener!=null)
                    listener.onLoadImageComplete(null);
            }
        });

    }

    /**
     * Decodes twice: first with inJustDecodeBounds to read only the dimensions, then for real with
     * the computed sample size in RGB_565. It returns null if the file is missing or decoding
     * throws.
     */
    public Bitmap getBitmap(File file) {
        Bitmap bitmap = null;
        if (file != null && file.exists()) {
            try {


                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(),opt);

                // For a 4000x3000 file the pixel bound is ceil(sqrt(12,000,000 / 3,145,728)) = 2
                // and the side bound is min(1, 1) = 1, so 2 wins and the bitmap decodes at
                // 2000x1500.
                opt.inSampleSize = ImageManager3.computeSampleSize(opt, FULLIMAGE_TARGET_SIZE, FULLIMAGE_MAX_NUM_PIXELS);

                opt.inJustDecodeBounds = false;
                opt.inPurgeable = true;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

            } catch (Exception ex) {

            }
        }

        return bitmap;

    }

    /**
     * Sentinel meaning a limit is not applied.
     */
    private static final int UNCONSTRAINED = -1;

    /**
     * Rounds the raw factor up: values up to 8 go to the next power of two (3 to 4, 5 to 8),
     * larger ones to the next multiple of 8 (9 to 16, 17 to 24). A raw factor of 1 or less gives
     * 1.
     */
    public static  int computeSampleSize(BitmapFactory.Options options,  int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options,minSideLength,maxNumOfPixels);
        int roundedSize;

        if (initialSize <= 8) {
            roundedSize = 1;
            while(roundedSize < initialSize){
                roundedSize <<=1;
            }
        }else{
            roundedSize = (initialSize+7)/8*8;
        }

        return roundedSize;

    }

    /**
     * lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels;
     * upperBound is the largest factor that keeps both sides at least minSideLength. With no
     * overlap lowerBound wins, so an image smaller than minSideLength (upperBound 0) gets 1. With
     * both limits set and overlapping, upperBound is used.
     */
    public static int computeInitialSampleSize(BitmapFactory.Options options,
                                               int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == UNCONSTRAINED) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                        Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == UNCONSTRAINED) &&
                (minSideLength == UNCONSTRAINED)) {
            return 1;
        } else if (minSideLength == UNCONSTRAINED) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Empties both the loader's disk cache and its memory cache.
     */
    public void clearCache() {
        uImageLoader.clearDiskCache();
        uImageLoader.clearMemoryCache();
    }

    /**
     * Appends 1 to 100 to the base name and returns the first name that does not exist, so a
     * suffix is added even when src itself is free: shot.png becomes shot1.png, then shot2.png.
     * After 100 taken names, a random 0 to 999 suffix is returned without checking. A name with no
     * extension ends in a dot.
     */
    public File getAnotherFilenameIfExist(File src) {

        for (int i = 1; i <= 100; i++) {
            String original = src.getAbsolutePath();
            String baseName = FilenameUtils.getBaseName(original) + (i);
            String ext = FilenameUtils.getExtension(original);
            String path = FilenameUtils.getFullPath(original);

            File file = new File(path, baseName + "." + ext);

            if (!file.exists()) {
                return file;
            }

        }
        String original = src.getAbsolutePath();
        String baseName = FilenameUtils.getBaseName(original) + (int) (Math.random() * 1000);
        String ext = FilenameUtils.getExtension(original);
        String path = FilenameUtils.getFullPath(original);

        File file = new File(path, baseName + "." + ext);

        return file;
    }

    /**
     * The name is built from the current time as yyyyMMdd_HHmmss.png and then always given a
     * numeric suffix by getAnotherFilenameIfExist. It returns null if compression fails or
     * anything throws, and an empty file if bitmap is null. PNG is lossless, so the quality value
     * of 100 has no effect.
     */
    public File saveBitmapAsFile(Bitmap bitmap, String targetDir) {
        File f = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
        String fileName = sdf.format(new Date()) + ".png";

        File path = new File(targetDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        f = new File(targetDir, fileName);
        f = getAnotherFilenameIfExist(f);

        FileOutputStream fos = null;
        try {
            f.createNewFile();
            fos = new FileOutputStream(f);
            if (bitmap != null) {

                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {

                }
                else
                {
                    f = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            f = null;
        } finally {
            try {
                fos.close();
            } catch (Exception ex) {
            }
        }
        return f;
    }

    /**
     * Always writes to the fixed name boast.png, deleting any earlier file first; returns the same
     * results as saveBitmapAsFile for failure and null input.
     */
    public File saveBoastBitmapAsFile(Bitmap bitmap, String targetDir) {
        File f = null;
        String fileName = "boast.png";

        File path = new File(targetDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        f = new File(targetDir, fileName);

        if (f.exists()) {
            f.delete();
        }
        FileOutputStream fos = null;
        try {
            f.createNewFile();
            fos = new FileOutputStream(f);
            if (bitmap != null) {

                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {

                }
                else
                {
                    f = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            f = null;
        } finally {
            try {
                fos.close();
            } catch (Exception ex) {
            }
        }
        return f;
    }

    /**
     * Uses data/<package>/cache under external storage when it is mounted, and the app's internal
     * cache dir otherwise; the folder is not created here.
     */
    public File getDefaultCacheFile(Context context) {
        File ret;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File sdDir = Environment.getExternalStorageDirectory();
            ret = new File(sdDir, "data/" + context.getPackageName() + "/cache");

        } else {
            ret = context.getCacheDir();
        }
        return ret;

    }

    /**
     * Resolves the same folder as getDefaultCacheFile, returned as an absolute path string.
     */
    public String getDefaultCachePath(Context context) {
        String ret;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File sdDir = Environment.getExternalStorageDirectory();
            ret = new File(sdDir, "data/" + context.getPackageName() + "/cache").getAbsolutePath();

        } else {
            ret = context.getCacheDir().getAbsolutePath();
        }
        return ret;

    }

    /**
     * Adds the lengths of top-level files and, for each subfolder, its full recursive size from
     * dirSize.
     */
    public long getImageCachesSize(Context context) {
        long result = 0;
        String path = getDefaultCachePath(context);
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                result = 0;
                final File[] fileList = f.listFiles();

                for (int i = 0; i < fileList.length; i++)
                {

                    if (fileList[i].isDirectory())
                    {
                        result += dirSize(fileList[i]);
                    }
                    else
                    {
                        result += fileList[i].length();
                    }
                }
            }
        }


        return result;

    }

    /**
     * Walks the tree with an explicit stack instead of recursion, pushing subfolders and adding
     * each file's length.
     */
    private static long dirSize(File dir) {
        long result = 0;
        Stack<File> dirlist = new Stack<File>();
        dirlist.clear();
        dirlist.push(dir);

        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.pop();
            File[] fileList = dirCurrent.listFiles();

            for (File f : fileList) {
                if (f.isDirectory()) {
                    dirlist.push(f);
                } else {
                    result += f.length();
                }
            }
        }

        return result;
    }

    /**
     * Acts only on the external cache folder and only when storage is mounted. It deletes direct
     * entries only, and File.delete fails on non-empty folders, so those stay; any exception is
     * ignored.
     */
    public void deleteCaches(Context context) {
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                File sdDir = Environment.getExternalStorageDirectory();
                File[] caches = new File(sdDir, "data/" + context.getPackageName() + "/cache").listFiles();
                for (File f : caches) {
                    f.delete();
                }
            }
        } catch (Exception e) {
        }
    }

}
