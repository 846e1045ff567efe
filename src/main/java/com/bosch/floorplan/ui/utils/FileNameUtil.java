package com.bosch.floorplan.ui.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * The content URI an image picker hands back.
 */
public class FileNameUtil {

	public static Uri getUri(Intent data) {
		return (data != null) ? data.getData() : null;
	}
}
