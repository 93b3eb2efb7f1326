/*
 * Decodes, scales and writes the theme's pictures. Every read goes through decode, which refuses
 * missing paths; for files FileManager.isEncryptFile reports, it decrypts into a temporary file
 * that is deleted after decoding. ninePatchDrawableFromFilePath builds a nine-patch at run time by
 * reading a raw .9.png's border and writing the binary chunk that NinePatchDrawable needs.
 * Recycling is left to the caller, except for the intermediate bitmaps made here.
 */
package com.telredex.app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the theme's pictures. Encrypted files (.ppts, .jpts) are read through FileCoder.
 */
public class BitmapHelper {

	/**
	 * Theme pictures are made for xhdpi; this one is scaled to the screen's density.
	 */
	public static Bitmap bitmapFromFilePath(Context context, String path) {
		// With xhdpi at 320 dpi, a picture 100 pixels wide decodes 150 pixels wide on a 480 dpi
		// screen and 50 on a 160 dpi one.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
		opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		opts.inScaled = true;
		return decode(path, opts);
	}

	public static Bitmap bitmapFromFilePathRealSize(String path) {
		return decode(path, new BitmapFactory.Options());
	}

	public static Drawable bitmapTodrawable(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Reads a raw .9.png, whose one-pixel border marks the stretchable area (top, left) and the
	 * content padding (bottom, right). zoom scales it from xhdpi to the screen like
	 * bitmapFromFilePath; otherwise it keeps its real size.
	 */
	public static NinePatchDrawable ninePatchDrawableFromFilePath(Context context, String path, boolean zoom) {
		Bitmap raw = bitmapFromFilePathRealSize(path);
		// The picture must be at least 3x3, so one pixel remains once the border is stripped.
		if (raw == null || raw.getWidth() < 3 || raw.getHeight() < 3) {
			return null;
		}
		int w = raw.getWidth() - 2;
		int h = raw.getHeight() - 2;
		int[] top = new int[w], bottom = new int[w], left = new int[h], right = new int[h];
		// Reads the four border lines without their corners: the top and bottom rows from x 1, and
		// the left and right columns from y 1, each w or h pixels long.
		raw.getPixels(top, 0, w, 1, 0, w, 1);
		raw.getPixels(bottom, 0, w, 1, h + 1, w, 1);
		raw.getPixels(left, 0, 1, 0, 1, 1, h);
		raw.getPixels(right, 0, 1, raw.getWidth() - 1, 1, 1, h);
		List<Integer> xDivs = marks(top);
		List<Integer> yDivs = marks(left);
		List<Integer> xPad = marks(bottom);
		List<Integer> yPad = marks(right);
		// Each padding runs from an edge to the outermost black mark on the bottom or right line.
		// With w 10 and bottom marks [2, 8], left is 2 and right is 10 - 8 = 2. A line without
		// marks gives no padding on that axis.
		Rect padding = new Rect(
				xPad.isEmpty() ? 0 : xPad.get(0), yPad.isEmpty() ? 0 : yPad.get(0),
				xPad.isEmpty() ? 0 : w - xPad.get(xPad.size() - 1), yPad.isEmpty() ? 0 : h - yPad.get(yPad.size() - 1));

		// The inner area is smaller than raw, so this is a new bitmap and raw can be recycled.
		Bitmap bitmap = Bitmap.createBitmap(raw, 1, 1, w, h);
		raw.recycle();
		int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
		// The header is a zero byte, three count bytes, two int placeholders, the paddings in
		// left, right, top, bottom order and one more placeholder, 32 bytes in all. After it come
		// the x divs, the y divs and one color per patch; 2 x divs and 2 y divs give 3x3 = 9
		// colors.
		ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors)).order(ByteOrder.nativeOrder());
		chunk.put((byte) 0).put((byte) xDivs.size()).put((byte) yDivs.size()).put((byte) colors);
		chunk.putInt(0).putInt(0);
		chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
		chunk.putInt(0);
		for (int x : xDivs) chunk.putInt(x);
		for (int y : yDivs) chunk.putInt(y);
		for (int i = 0; i < colors; i++) chunk.putInt(1); // no single color

		// The drawable scales an xhdpi-marked bitmap to the screen's density, while a bitmap
		// marked with the screen's own density draws at its real size.
		if (zoom) {
			bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
		} else {
			bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
		}
		return new NinePatchDrawable(context.getResources(), bitmap, chunk.array(), padding, null);
	}

	/**
	 * Starts and ends of the black runs of a border line, as the chunk's div list wants them.
	 */
	private static List<Integer> marks(int[] line) {
		// Records every index where black starts or stops; only fully opaque black counts. Running
		// i up to line.length closes a run that touches the end: black at 1-2 and 4-5 of 6 pixels
		// gives [1, 3, 4, 6].
		List<Integer> divs = new ArrayList<Integer>();
		boolean in = false;
		for (int i = 0; i <= line.length; i++) {
			boolean black = i < line.length && line[i] == 0xFF000000;
			if (black != in) {
				divs.add(i);
				in = black;
			}
		}
		return divs;
	}

	/**
	 * Writes the bitmap as JPEG (bJpeg) or PNG.
	 */
	public static boolean saveToFilePath(String path, Bitmap bitmap, boolean bJpeg) {
		if (bitmap == null) {
			return false;
		}
		try {
			File file = new File(path);
			// Missing folders are created first. If that fails, opening the stream throws and the
			// method returns false.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 100 matters only for JPEG, since PNG ignores it. Any exception,
				// including one from opening the file, gives false.
				return bitmap.compress(bJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the bitmap scaled to width x height; the format follows the file's extension.
	 */
	public static boolean saveToFilePath(String path, Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return false;
		}
		// createScaledBitmap can return its input when the size already matches, so the identity
		// check below keeps the caller's bitmap from being recycled. Only .jpg and .jpeg, in any
		// case, select JPEG.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		boolean jpeg = path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg");
		boolean ret = saveToFilePath(path, scaled, jpeg);
		if (scaled != bitmap) {
			scaled.recycle();
		}
		return ret;
	}

	/**
	 * Loads the picture no larger than maxWidth x maxHeight, keeping its proportions.
	 */
	public static Bitmap loadScaledBitmapFromPath(Context context, String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight. A missing or unreadable file leaves them
		// not positive, and the method returns null.
		decode(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// Doubles the sample size while halving once more still leaves both sides at least the
		// maximum. 1600x1200 with a 200x200 maximum stops at 4, because 1200 / 8 = 150, and
		// decodes 400x300.
		while (bounds.outWidth / (opts.inSampleSize * 2) >= maxWidth && bounds.outHeight / (opts.inSampleSize * 2) >= maxHeight) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(path, opts);
		if (bitmap == null) {
			return null;
		}
		// Then scales down exactly by the tighter ratio: 400x300 gives min(0.5, 0.67) = 0.5, so
		// 200x150. A picture already within the box is returned as decoded and is never enlarged.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale < 1.0f) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			return scaled;
		}
		return bitmap;
	}

	/**
	 * The file path behind a content:// or file:// picture.
	 */
	public static String getImageRealPathFromURI(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri.getPath();
	}

	private static Bitmap decode(String path, BitmapFactory.Options opts) {
		// A null or missing path gives null to every caller, including the bounds-only pass.
		if (path == null || !new File(path).exists()) {
			return null;
		}
		if (!FileManager.isEncryptFile(path)) {
			return BitmapFactory.decodeFile(path, opts);
		}
		File plain = null;
		try {
			// The decrypted copy exists only while it is decoded; finally deletes it whether
			// decoding worked or not.
			plain = File.createTempFile("bitmap", ".img");
			new FileCoder().decrypt(new File(path), plain);
			return BitmapFactory.decodeFile(plain.getPath(), opts);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (plain != null) {
				plain.delete();
			}
		}
	}
}
