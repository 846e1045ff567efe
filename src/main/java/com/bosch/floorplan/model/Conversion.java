/*
 * Converter that scales by one fixed factor, multiplying in fromValue and dividing in toValue. It
 * names the unit by a literal name or by a string resource.
 */
package com.bosch.floorplan.model;

import android.content.Context;

public class Conversion implements Converter {
	private final double factor;
	private int resId;
	private String name;
	
	public Conversion(int resId, double factor) {
		this.resId = resId;
		this.factor = factor;
	}
	
	public Conversion(String name, double factor) {
		this.name = name;
		this.factor = factor;
	}
	
	@Override
	public double fromValue(double value) {
		// With a factor of 1000, 2.5 becomes 2500.
		if (factor != 1.0) {
			value *= factor;
		}
		
		return value;
	}

	@Override
	public String getDisplayName(Context ctxt) {
		// The literal name wins. Without one, the resource is looked up through the context, and
		// with no context the class name is used.
		String result = name != null
				? name
				: ctxt != null
					? ctxt.getString(resId)
					: name();
		
		return result;
	}

	@Override
	public double getFactor() {
		return factor;
	}

	@Override
	public int getResourceId() {
		return resId;
	}

	@Override
	public String getShortName(Context ctxt) {
		String result = name != null
				? name
				: ctxt != null
					? ctxt.getString(resId)
					: name();
		
		return result;
	}

	@Override
	public String name() {
		return getClass().getName();
	}
	
	@Override
	public double toValue(double value) {
		// Inverse of fromValue: with a factor of 1000, 2500 becomes 2.5.
		if (factor != 1.0) {
			value /= factor;
		}
		
		return value;
	}
}
