/*
 * Drives the start screen against a paired meter under Robolectric. Each test builds
 * StartActivity, advances the main looper past the splash delay, and inspects the dialog fragments
 * it shows, which are looked up by their class names as tags. setUp pairs the meter and grants the
 * location, storage and Bluetooth permissions before any activity starts, and tearDown unregisters
 * the app's device manager and closes the meter. Connecting with remember checked should store the
 * meter in settings, and a later start with stored settings should connect without showing the
 * list. The connection-test dialog is checked by tapping a line and then feeding in a measurement.
 */
package com.bosch.floorplan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.stubs.StandInLaserMeter;
import com.bosch.floorplan.ui.activity.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Connecting to the meter at start, and the connection test that follows the first connect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {

	/**
	 * Paired in setUp for each test and closed in tearDown.
	 */
	private StandInLaserMeter meter;

	@Before
	public void setUp() {
		meter = StandInLaserMeter.pair(StandInLaserMeter.GLM_100);
		// Granted up front, before any test builds an activity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
	}

	@After
	public void tearDown() {
		((FloorPlanApp) RuntimeEnvironment.getApplication()).getBTDeviceManager().unregister();
		meter.close();
	}

	/**
	 * Checks the condition up to 400 times, idling the main looper and sleeping 25 ms between
	 * checks, so it waits at most about 10 s plus idle time; the final assertTrue fails the test
	 * if the condition never became true.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			// Runs pending main-thread tasks so that posted UI updates can land before the next
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.call());
	}

	/**
	 * Returns null when no fragment with that tag is added, so callers can poll for a dialog to
	 * appear.
	 */
	private static Dialog dialog(Activity activity, Class<?> type) {
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getName());
		return fragment != null ? fragment.getDialog() : null;
	}

	/** Starts the app past the splash, with the meter reported to the running scan. */
	private StartActivity startToConnectStep() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Advances the clock past the splash delay so the next fragment, the connection step, is
		// shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.DELAY_NEXT_FRAGMENT));
		// The meter is reported only while discovery is running; otherwise the activity is
		// returned as the start flow left it.
		if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, meter.getDevice()));
			// Delivers the broadcast so the connection dialog lists the meter before it is
			// inspected.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/** Lists, selects and connects the meter with "remember" checked; the connection test follows. */
	private StartActivity connectFirstTime() throws Exception {
		final StartActivity activity = startToConnectStep();
		Dialog connection = dialog(activity, ConnectionDialogFragment.class);
		ViewGroup list = (ViewGroup) connection.findViewById(R.id.layout_device_list);
		// Exactly one entry is expected: the paired meter, already checked as the selection.
		assertEquals(1, list.getChildCount());
		CheckBox item = (CheckBox) list.getChildAt(0);
		assertEquals(StandInLaserMeter.GLM_100, item.getText().toString());
		assertTrue(item.isChecked());
		((CheckBox) connection.findViewById(R.id.check_remember_glm)).setChecked(true);

		// Connecting does not finish within the click, so the test polls for the connection-test
		// dialog instead of asserting right away.
		connection.findViewById(R.id.button_connect).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(activity, ConnectionTestDialogFragment.class) != null;
			}
		});
		return activity;
	}

	@Test
	public void connectsToListedMeterAndRemembersIt() throws Exception {
		connectFirstTime();
		assertTrue(meter.isConnected());
		AppSettings saved = new AppSettings(((FloorPlanApp) RuntimeEnvironment.getApplication()).getSettingsManager());
		assertTrue(saved.isSaveConnectedDevice());
		// The device's address is what gets stored as the connected device id.
		assertEquals(meter.getDevice().getAddress(), saved.getConnectedDeviceUuid());
		assertEquals(StandInLaserMeter.GLM_100, saved.getConnectedDeviceName());
	}

	@Test
	public void nextStartConnectsRememberedMeterWithoutList() throws Exception {
		// Settings are written before the activity starts, so the start flow finds a remembered
		// meter.
		AppSettings settings = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getSettingsManager().getAppSettings();
		settings.setConnectedDevice(meter.getDevice().getAddress(), StandInLaserMeter.GLM_100);
		settings.setSaveConnectedDevice(true);

		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.DELAY_NEXT_FRAGMENT));
		// With a remembered meter, start goes straight to the project choice and shows no device
		// list.
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ChooseProjectFragment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return meter.isConnected();
			}
		});
	}

	@Test
	public void asksToEnableBluetoothWhenOff() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		StartActivity activity = startToConnectStep();
		// The enable request is started for result, and the action of its intent identifies it.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
	}

	@Test
	public void connectionTestShowsMeasuredValueUnderTappedLine() throws Exception {
		final StartActivity activity = connectFirstTime();
		final Dialog test = dialog(activity, ConnectionTestDialogFragment.class);
		assertTrue(test.isShowing());
		// Continue stays hidden until a measurement has been shown.
		assertFalse(test.findViewById(R.id.button_continue).getVisibility() == View.VISIBLE);

		// Tapping a line should switch the meter to auto sync, and the test waits for that before
		// it measures.
		test.findViewById(R.id.line_left).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return meter.isAutoSyncOn();
			}
		});
		// A 3.40 m reading arrives from the meter, and the left value field fills once the app has
		// formatted it.
		meter.measure(3.40);
		final TextView value = (TextView) test.findViewById(R.id.text_measurement_left);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return value.getText().length() > 0;
			}
		});
		// 3.40 m in the default unit, centimetres
		assertEquals("340 cm", value.getText().toString());
		assertEquals(View.VISIBLE, value.getVisibility());
		assertEquals(View.VISIBLE, test.findViewById(R.id.button_continue).getVisibility());

		// Continue ends the connection test and leads on to the project choice.
		test.findViewById(R.id.button_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ChooseProjectFragment);
	}
}
