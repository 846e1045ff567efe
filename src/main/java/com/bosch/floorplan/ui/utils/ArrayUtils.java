/*
 * Copies each int into a new Integer array of the same length; a null array gives null.
 */
package com.bosch.floorplan.ui.utils;

/**
 * Boxes an int array.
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
