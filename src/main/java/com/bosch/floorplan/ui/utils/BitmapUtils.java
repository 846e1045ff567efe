package com.bosch.floorplan.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bosch.floorplan.model.CGSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reading and writing the image files of projects, plans and
 * notes. A ".png" name is written as PNG, every other name as JPEG.
 */
public class BitmapUtils {

	private static final int JPEG_QUALITY = 90;

	public static boolean saveBitmapAsImage(File file, Bitmap bitmap) {
		if (file == null || bitmap == null) {
			return false;
		}
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		boolean png = file.getName().toLowerCase().endsWith(".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	/**
	 * Null when the file is missing or no image.
	 */
	public static Bitmap loadImageAsBitmap(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Decodes at the largest power-of-two reduction that still keeps the image at least width x
	 * height.
	 */
	public static Bitmap loadImageNearSize(File file, int width, int height) {
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * The image scaled to the given width, keeping its proportions; filter smooths the scaling.
	 */
	public static Bitmap getThumbImage(File file, int width, boolean filter) {
		if (file == null || !file.exists() || width <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int height = Math.max(1, Math.round((float) options.outHeight * width / options.outWidth));
		Bitmap bitmap = loadImageNearSize(file, width, height);
		if (bitmap == null || bitmap.getWidth() == width) {
			return bitmap;
		}
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, filter);
		if (thumb != bitmap) {
			bitmap.recycle();
		}
		return thumb;
	}

	/**
	 * Reads only the bounds. The size is left as it is when the file holds no image.
	 */
	public static void getImageSize(CGSize size, String path) {
		if (size == null || path == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth > 0 && options.outHeight > 0) {
			size.set(options.outWidth, options.outHeight);
		}
	}

	public static void deleteImageFiles(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
