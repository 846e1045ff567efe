/*
 * Callback handed the manager whose measurements have just changed.
 */
package com.bosch.floorplan.measurement;

public interface OnMeasurementsChangedListener {
	public void onMeasurementsChanged(IMeasurementManager manager);
}
