package com.bosch.floorplan.ui.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.bosch.floorplan.app.FloorPlanApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's data folder and the JSON files in it. The data
 * folder is the one StartActivity moves older data into, at the root of external storage.
 */
public class FileUtils {

	private static final String DATA_FOLDER_NAME = "GLM floor plan";

	private static final String FILE_PROVIDER_AUTHORITY = "com.bosch.floorplan.fileprovider";

	private static final FileFilter DIR_FILTER = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	public static File getDataDir(Context context) {
		return new File(Environment.getExternalStorageDirectory(), DATA_FOLDER_NAME);
	}

	public static File getDir(Context context, String relativePath) {
		return new File(getDataDir(context), relativePath);
	}

	public static FileFilter getDirFilter() {
		return DIR_FILTER;
	}

	/**
	 * Deletes the folder with everything in it; a plain file is deleted too.
	 */
	public static void deleteFolder(File folder) {
		if (folder == null) {
			return;
		}
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		folder.delete();
	}

	/**
	 * Writes the JSON as UTF-8 text, making the parent folders first. False when writing fails.
	 */
	public static boolean jsonToFile(JSONObject json, File file) {
		if (json == null || file == null) {
			return false;
		}
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Null when the file is missing, unreadable or holds no JSON object.
	 */
	public static JSONObject jsonObjectFromFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * A content URI from the app's FileProvider, which other apps may be granted.
	 */
	public static Uri getFileURI(File file) {
		return FileProvider.getUriForFile(FloorPlanApp.getFloorPlanAppContext(), FILE_PROVIDER_AUTHORITY, file);
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
