/*
 * Shows the largest centered crop of the picture that has the intent's width:height ratio. On
 * done, it saves the crop as a plain file at the decrypted form of path, then has FileManager
 * encrypt that file. The result is OK only when the save succeeded; cancel, a failed save or an
 * unreadable picture leave RESULT_CANCELED.
 */
package com.telredex.app.themebot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.FileManager;

/**
 * Crops the picture at picturePath to the width:height ratio, from its middle, and writes it
 * encrypted to FileManager.getEncodeUrl(path).
 */
public class ProfileCropActivity extends Activity {

	private Bitmap mCrop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profilecrop);

		// Both values are at least 1, so neither side of the ratio can divide by zero.
		final int width = Math.max(1, getIntent().getIntExtra("width", 1));
		final int height = Math.max(1, getIntent().getIntExtra("height", 1));
		final String path = getIntent().getStringExtra("path");
		Bitmap picture = BitmapHelper.bitmapFromFilePathRealSize(getIntent().getStringExtra("picturePath"));
		if (picture == null || path == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int cropWidth = picture.getWidth();
		// Tries the full width first and narrows it if the crop would be too tall; long keeps the
		// product from overflowing int. A 1000x800 picture at 3:4 gives a height of 1333, which
		// exceeds 800, so the crop becomes 800 high and 600 wide, placed at x 200, y 0.
		int cropHeight = (int) ((long) cropWidth * height / width);
		if (cropHeight > picture.getHeight()) {
			cropHeight = picture.getHeight();
			cropWidth = (int) ((long) cropHeight * width / height);
		}
		mCrop = Bitmap.createBitmap(picture, (picture.getWidth() - cropWidth) / 2,
				(picture.getHeight() - cropHeight) / 2, Math.max(1, cropWidth), Math.max(1, cropHeight));
		((ImageView) findViewById(R.id.img_crop)).setImageBitmap(mCrop);

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String plain = FileManager.decryptFilePath(path);
				// Only the plain path's extension matching EXTENSION_JPG selects JPEG; every other
				// extension is written as PNG.
				boolean jpeg = FileManager.EXTENSION_JPG.equals(FileManager.getExtension(plain));
				if (BitmapHelper.saveToFilePath(plain, mCrop, jpeg)) {
					FileManager.encryptFile(plain);
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
