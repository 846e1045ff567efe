/*
 * Feeds 51 measurements into one manager, then reads the list through a second manager built on
 * the same app, so the check covers what was stored and not just what the first instance holds in
 * memory.
 */
package com.bosch.floorplan.measurement.impl;

import static org.junit.Assert.assertEquals;

import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.model.MeasurementModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The measurement list keeps the newest 50, also after the next start. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementManagerImplTest {

	@Test
	public void keepsTheNewestFifty() {
		FloorPlanApp app = (FloorPlanApp) RuntimeEnvironment.getApplication();
		MeasurementManagerImpl manager = new MeasurementManagerImpl(app, app.getBTDeviceManager());
		for (int i = 1; i <= 51; i++) {
			Measurement measurement = new Measurement();
			measurement.setResultType(1);
			measurement.setResultValue(i / 100f);
			manager.didReceiveMeasurement(measurement);
		}

		List<MeasurementModel> kept = new MeasurementManagerImpl(app, app.getBTDeviceManager()).getMeasurements();
		assertEquals(50, kept.size());
		// Values go in as i / 100 and the test expects them back scaled by 1000: index 0 is the
		// 51st (0.51 → 510) and index 49 is the 2nd (0.02 → 20), so only the first one was
		// dropped.
		assertEquals(510, kept.get(0).getValue(), 0.01);
		assertEquals(20, kept.get(49).getValue(), 0.01);
	}
}
