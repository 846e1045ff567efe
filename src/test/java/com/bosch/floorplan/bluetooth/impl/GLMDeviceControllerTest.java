/*
 * Checks that GLMDeviceController recovers from a request the meter never answers. After the
 * protocol timeout it must report one error, become ready again and still turn the next
 * measurement into a Measurement. The test opens a BluetoothConnection to a StandInLaserMeter
 * itself and hands it to the controller. It records errors and created measurements through a
 * handler, and Robolectric's main looper clock drives the timing.
 */
package com.bosch.floorplan.bluetooth.impl;

import static com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImplTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bosch.floorplan.bluetooth.OnDeviceMessageHandler;
import com.bosch.floorplan.bluetooth.old.BluetoothConnection;
import com.bosch.floorplan.bluetooth.old.DeviceSettings;
import com.bosch.floorplan.bluetooth.old.MTSyncContainer;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.stubs.StandInLaserMeter;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GLMDeviceControllerTest {

	/**
	 * Paired when the test instance is built, so each test gets its own meter and connection.
	 */
	private final StandInLaserMeter meter = StandInLaserMeter.pair(StandInLaserMeter.GLM_100);
	private final BluetoothConnection connection = new BluetoothConnection(meter.getDevice());
	private final List<String> errors = new CopyOnWriteArrayList<String>();
	private final List<Measurement> measurements = new CopyOnWriteArrayList<Measurement>();
	private GLMDeviceController controller;

	/**
	 * Tears down the controller first, then the connection, then the meter. controller is null
	 * when a test fails before creating it.
	 */
	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		connection.closeConnection();
		meter.close();
	}

	@Test
	public void anUnansweredRequestTimesOutAndTheControllerGoesOn() throws Exception {
		connection.openConnection();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return connection.getState() == 2;
			}
		});
		// Created only once the connection reports state 2; init then gives it the open
		// connection.
		controller = new GLMDeviceController(RuntimeEnvironment.getApplication(), new Recorder());
		controller.init(connection, meter.getDevice());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return meter.isAutoSyncOn() && controller.isReady();
			}
		});

		// The meter drops the laser-on request, so the controller waits for an answer and is not
		// ready in the meantime.
		meter.ignoreNextRequest();
		controller.turnLaserOn();
		assertFalse(controller.isReady());
		// 4900 ms of looper time brings no error, and 200 ms more brings the timeout error. The
		// timeout therefore lies between 4.9 and 5.1 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(errors.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Received MtProtocolRequestTimeoutEvent", errors.get(0));
		assertTrue(controller.isReady());

		meter.measure(3.1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return measurements.size() == 1;
			}
		});
		assertEquals(3.1f, measurements.get(0).getResultValue(), 0.0001f);
		// The measurement produced no further error, so only the timeout error is recorded.
		assertEquals(1, errors.size());
	}

	/**
	 * Records only errors and created measurements; every other callback is ignored.
	 */
	private class Recorder implements OnDeviceMessageHandler {
		@Override
		public void onSettingsReceived(DeviceSettings s) {
		}

		@Override
		public void onSettingsUpdated(SimpleMessage result) {
		}

		@Override
		public void onDownloadStatusChanged(int status) {
		}

		@Override
		public void onError(String s) {
			errors.add(s);
		}

		@Override
		public void onSyncHistoryProgress(int total, int current, int status) {
		}

		@Override
		public void onSyncContainerReceived(MTSyncContainer syncContainer) {
		}

		@Override
		public void onMeasurementCreated(Measurement m) {
			measurements.add(m);
		}
	}
}
