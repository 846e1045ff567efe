/*
 * Static helpers that clamp int, float and double values into a range whose two bounds may be
 * given in either order.
 */
package com.bosch.floorplan.ui.utils;

public class Range {

	/**
	 * The bounds are sorted with max and min, so clamp(15, 10, 0) gives 10. A float or double NaN
	 * fails both comparisons and is returned unchanged.
	 */
	public static int clamp(int value, int min, int max) {
		int result = value;
		
		if (value > Math.max(max, min)) 
			result = Math.max(max, min);
		if (result < Math.min(min, max))
			result = Math.min(min, max);
		
		return result;
	}
	
	public static float clamp(float value, float min, float max) {
		float result = value;
		
		if (value > Math.max(max, min)) 
			result = Math.max(max, min);
		if (result < Math.min(min, max))
			result = Math.min(min, max);
		
		return result;
	}
	
	public static double clamp(double value, double min, double max) {
		double result = value;
		
		if (value > Math.max(max, min)) 
			result = Math.max(max, min);
		if (result < Math.min(min, max))
			result = Math.min(min, max);
		
		return result;
	}
}
