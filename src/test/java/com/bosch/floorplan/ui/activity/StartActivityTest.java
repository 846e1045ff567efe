/*
 * Robolectric tests for the start flow that StartActivity runs in its content frame. The splash
 * fragment comes first. Once the main looper is advanced by DELAY_NEXT_FRAGMENT, the connect step
 * follows and shows a connection dialog, and cancelling that dialog leads to project choice. From
 * there, open and create each start MainActivity, with KEY_CREATE_PROJECT false or true. A last
 * test puts a project file under the old external data folder and checks that starting the
 * activity moves it to the new public folder.
 */
package com.bosch.floorplan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.fragment.ChooseProjectFragment;
import com.bosch.floorplan.ui.fragment.ConnectFragment;
import com.bosch.floorplan.ui.fragment.ConnectionDialogFragment;
import com.bosch.floorplan.ui.fragment.SplashFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Splash, connect step, choose project, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Before
	public void setUp() {
		// Location, storage and Bluetooth permissions are granted and the adapter is enabled
		// before any activity is built, since every flow here passes the connect step.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private static Fragment shown(Activity activity) {
		// Whichever fragment currently fills content_frame, or null when none has been added.
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Starts the app, lets the splash run out and skips the connection dialog. */
	static StartActivity startAndSkip() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Advances the looper clock by exactly DELAY_NEXT_FRAGMENT, so the delayed switch from
		// splash to the connect step runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.DELAY_NEXT_FRAGMENT));
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag(ConnectionDialogFragment.class.getName());
		// Cancel is found in the dialog's own window. The idle after it lets the fragment change
		// reach ChooseProjectFragment.
		dialog.getDialog().findViewById(R.id.button_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void splashThenConnectStepThenSkipToChooseProject() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(shown(activity) instanceof SplashFragment);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.DELAY_NEXT_FRAGMENT));
		assertTrue(shown(activity) instanceof ConnectFragment);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag(ConnectionDialogFragment.class.getName());
		assertTrue(dialog.getDialog().isShowing());

		dialog.getDialog().findViewById(R.id.button_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(activity) instanceof ChooseProjectFragment);
	}

	@Test
	public void openAndCreateReachMainActivity() {
		StartActivity activity = startAndSkip();
		shown(activity).getView().findViewById(R.id.button_open_project).performClick();
		// getNextStartedActivity takes the intent off the queue, so the create click below reads
		// its own intent.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The default is true, so a missing extra makes this assertion fail instead of passing.
		assertFalse(open.getBooleanExtra(MainActivity.KEY_CREATE_PROJECT, true));

		shown(activity).getView().findViewById(R.id.button_create_project).performClick();
		Intent create = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), create.getComponent().getClassName());
		// Default false for the same reason: only an explicit true passes.
		assertTrue(create.getBooleanExtra(MainActivity.KEY_CREATE_PROJECT, false));
	}

	@Test
	public void oldDataFolderIsMovedAtStart() throws Exception {
		// Marked mounted so the external folders are usable both for the old path and for the new
		// one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File old = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "FloorPlan/projects/p1/project.json");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "{}".getBytes(StandardCharsets.UTF_8));

		Robolectric.buildActivity(StartActivity.class).setup();

		// The file must arrive under the new folder unchanged, and FloorPlan, three parents up
		// from the old project.json, must no longer exist.
		File moved = new File(Environment.getExternalStorageDirectory(), "GLM floor plan/projects/p1/project.json");
		assertEquals("{}", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
		assertFalse(old.getParentFile().getParentFile().getParentFile().exists());
	}
}
