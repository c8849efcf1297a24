/*
 * Small file helpers: creating directories and saving an upright JPEG copy of a photo.
 */
package com.lanrovex.doctor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static void createFileDir(String dir) {
		// Creates dir and any missing parents. Nothing is reported if this fails or if the
		// directory already exists.
		new File(dir).mkdirs();
	}

	/** Writes an upright JPEG copy of srcPath (turned by its EXIF orientation) into dir and returns its path. */
	public static String newImagePath(Context context, String srcPath, String dir) throws IOException {
		int o = new ExifInterface(srcPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		// Only the three pure rotations are handled. Every other orientation value, flips
		// included, gives 0 degrees, and the image is then copied without turning.
		int degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		Bitmap bm = BitmapFactory.decodeFile(srcPath);
		if (bm == null) throw new IOException("cannot decode " + srcPath);
		Matrix m = new Matrix();
		m.setRotate(degrees);
		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		// The file is named by the current time in milliseconds and written at JPEG quality 90.
		File out = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream os = new FileOutputStream(out);
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} finally {
			os.close();
		}
		return out.getPath();
	}
}
