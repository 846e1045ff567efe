package com.bosch.floorplan.ui.utils;

/**
 * Stand-in written from its callers: boxes an int array.
 */
public class ArrayUtils {

	public static Integer[] toObject(int[] array) {
		if (array == null) {
			return null;
		}
		Integer[] result = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}
}
