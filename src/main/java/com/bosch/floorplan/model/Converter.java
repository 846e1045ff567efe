/*
 * Contract for a unit: scaling values to and from it and naming it for display.
 */
package com.bosch.floorplan.model;

import android.content.Context;

public interface Converter {
	double fromValue(double value);
	String getDisplayName(Context ctxt);
	double getFactor();
	int getResourceId();
	String getShortName(Context ctxt);
	String name();
	double toValue(double value);
}
