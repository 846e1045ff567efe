/*
 * Contract for a measurement store that reports its size and contents, saves itself and tells
 * registered listeners when its measurements change.
 */
package com.bosch.floorplan.measurement;

import com.bosch.floorplan.model.MeasurementModel;

import java.util.List;

public interface IMeasurementManager {
	public int getCount();
	public List<MeasurementModel> getMeasurements();
	public void registerChangedNotification(OnMeasurementsChangedListener changed);
	public void saveMeasurements();
	public void unregisterChangedNotification(OnMeasurementsChangedListener changed);
}
