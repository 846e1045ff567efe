/*
 * Drives the app's Bluetooth device manager against a StandInLaserMeter under Robolectric. It
 * checks what reaches the measurement manager, its saved file and a registered listener. Each test
 * pairs a meter, connects through the manager, triggers measurements on the meter and then polls
 * with waitFor. waitFor runs the main looper until the expected state appears. tearDown
 * disconnects the manager before closing the meter.
 */
package com.bosch.floorplan.bluetooth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.measurement.IMeasurementManager;
import com.bosch.floorplan.measurement.impl.MeasurementManagerImpl;
import com.bosch.floorplan.model.MeasurementModel;
import com.bosch.floorplan.stubs.StandInLaserMeter;
import com.bosch.floorplan.ui.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BTDeviceManagerImplTest {

	private StandInLaserMeter meter;
	private final FloorPlanApp app = (FloorPlanApp) RuntimeEnvironment.getApplication();
	private final IBTDeviceManager btManager = app.getBTDeviceManager();
	private final IMeasurementManager measurementManager = app.getMeasurementManager();
	/**
	 * JUnit builds a new instance for each test, so every test starts with a fresh listener and
	 * empty lists.
	 */
	private final Listener listener = new Listener();

	@After
	public void tearDown() {
		btManager.disconnect();
		if (meter != null) {
			meter.close();
		}
	}

	@Test
	public void measurementsTakenOnTheMeterAreListedSavedAndLoadedAgain() throws Exception {
		connect(StandInLaserMeter.GLM_100);

		measure(2.75, 1);
		measure(1.20, 2);

		// The manager holds values 1000 times the metres the meter sends, so 2.75 becomes 2750. It
		// lists the newest first, so the second measurement, 1.20, sits at index 0.
		assertEquals(2750f, values(measurementManager).get(1), 0.01f);
		assertEquals(1200f, values(measurementManager).get(0), 0.01f);
		assertEquals(2, listener.results.size());
		// The listener gets the raw metres in arrival order.
		assertEquals(2.75f, listener.results.get(0), 0.0001f);
		assertEquals(1.20f, listener.results.get(1), 0.0001f);

		File file = new File(FileUtils.getDataDir(app), "measurements.json");
		JSONArray saved = new JSONObject(new String(Files.readAllBytes(file.toPath()),
				StandardCharsets.UTF_8)).getJSONArray("measurements");
		assertEquals(2, saved.length());
		// The file keeps the same order as the manager's list, newest first.
		assertEquals(1200, saved.getJSONObject(0).getDouble("value"), 0.01);
		assertEquals(2750, saved.getJSONObject(1).getDouble("value"), 0.01);

		// A second manager built on the same app must load exactly the saved values back, in the
		// same order.
		assertEquals(values(measurementManager), values(new MeasurementManagerImpl(app, btManager)));
	}

	@Test
	public void aMeasurementInAnotherModeIsNotListed() throws Exception {
		// The 50 model reports in EDC messages; its mode 4 is an area.
		connect(StandInLaserMeter.GLM_50);

		// This mode-4 report comes before a plain distance, and only the distance may become a
		// listed measurement.
		meter.measure(4, 6.5);
		measure(1.5, 1);

		assertEquals(1, measurementManager.getCount());
		assertEquals(1500f, values(measurementManager).get(0), 0.01f);
		assertEquals(1, listener.results.size());
		assertEquals(2, listener.received.get(0).getResultType());
	}

	@Test
	public void disconnectTearsDownAndConnectingAgainWorks() throws Exception {
		connect(StandInLaserMeter.GLM_100);

		btManager.disconnect();

		assertFalse(btManager.isConnected());
		// disconnect must notify the listener exactly once.
		assertEquals(1, listener.disconnected);
		// Waits for the meter's side of the link to close before connecting again.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !meter.isConnected();
			}
		});

		// This uses the device overload, so the meter is not paired again and the listener is not
		// added a second time. results must then hold this one measurement only.
		connect(meter.getDevice());
		measure(3.0, 1);
		assertEquals(1, listener.results.size());
	}

	@Test
	public void anotherDeviceConnectingDoesNotReplaceTheMeter() throws Exception {
		connect(StandInLaserMeter.GLM_100);
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setName("Headset");

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(btManager.isConnected());
		assertEquals(StandInLaserMeter.GLM_100, btManager.getConnectedDeviceName());
	}

	private void connect(String name) throws Exception {
		meter = StandInLaserMeter.pair(name);
		btManager.addOnBTDeviceListener(listener);
		connect(meter.getDevice());
	}

	private void connect(BluetoothDevice device) throws Exception {
		// connect must accept the device at once. The wait then needs state 2 and automatic
		// sending switched on at the meter.
		assertTrue(btManager.connect(device));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return btManager.getConnectionState() == 2 && meter.isAutoSyncOn();
			}
		});
	}

	/**
	 * count is the total the manager must hold afterwards, not an increase.
	 */
	private void measure(double metres, final int count) throws Exception {
		meter.measure(metres);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return measurementManager.getCount() == count;
			}
		});
	}

	private static List<Float> values(IMeasurementManager manager) {
		List<Float> values = new ArrayList<Float>();
		for (MeasurementModel measurement : manager.getMeasurements()) {
			values.add(measurement.getValue());
		}
		return values;
	}

	/**
	 * Runs the main looper until the condition holds, for at most five seconds.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, five seconds from the first call.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			// This check runs only while the condition is false, so a condition that is already
			// true returns without sleeping.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs whatever has been posted to the main looper, so callbacks queued there can
			// change the condition. The short sleep lets other threads move on between passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more pass after the condition holds runs any tasks posted in the meantime, before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static class Listener implements BTDeviceManagerImpl.OnBTDeviceListener {
		/**
		 * These are copy-on-write lists, so entries may be added from another thread while the
		 * test reads them.
		 */
		final List<Float> results = new CopyOnWriteArrayList<Float>();
		final List<Measurement> received = new CopyOnWriteArrayList<Measurement>();
		int disconnected;

		@Override
		public void onDeviceConnected() {
		}

		@Override
		public void onDeviceDisconnected() {
			disconnected++;
		}

		@Override
		public void connectivityStatusChanged(int state) {
		}

		@Override
		public void onDeviceListChanged(ArrayList<BluetoothDevice> devices) {
		}

		@Override
		public void onMeasurementResult(float result) {
			results.add(result);
		}

		@Override
		public void didReceiveMeasurement(Measurement measurement) {
			received.add(measurement);
		}
	}
}
