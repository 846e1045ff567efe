package com.bosch.floorplan.ui.utils;

import android.content.res.Resources;

/**
 * Converts density-independent pixels with the system display
 * metrics.
 */
public class Screen {

	public static int dip2px(float dip) {
		final float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
