/*
 * Runs the main screen as it is reached from the start screen: the test takes the intent the start
 * screen fires and builds MainActivity from it. Location, storage and Bluetooth permissions are
 * granted beforehand, but camera is not, so the photo test sees a permission request first. The
 * helper gives the activity window focus and then advances the main looper, so delayed work
 * started by focus has run before the checks.
 */
package com.bosch.floorplan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.floorplan.HostSetup;
import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.ui.fragment.ConnectionDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

/**
 * From the main screen: "open" and "create" at start, the manual connection dialog, and a
 * permission asked through the activity reaching the fragment that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Before
	public void setUp() {
		// Camera is not among these, which the photo test relies on to see a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		HostSetup.resetFileProvider();
	}

	/** Follows the choice made on the start screen to the main screen. */
	private static MainActivity choose(int button) {
		StartActivity start = StartActivityTest.startAndSkip();
		// Taps the chosen button in the fragment shown in the start screen's content frame; the
		// intent it starts is then read from the shadow instead of being launched.
		start.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(button).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Focus is given by hand and the looper is advanced 300 ms, so tasks posted with a delay
		// of up to that long, such as creating the new project, have run.
		controller.get().onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return controller.get();
	}

	@Test
	public void openShowsMainScreenWithActionBar() {
		MainActivity main = choose(R.id.button_open_project);
		View bar = main.getActionBar().getCustomView();
		assertEquals(main.getTitle().toString(), ((TextView) bar.findViewById(R.id.text_nav_title)).getText().toString());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.icon_nav_bluetooth).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.text_nav_menu).getVisibility());
		// Opening with nothing stored leaves the project list empty.
		assertTrue(FloorPlanApp.getProjectManager(main).getProjects().isEmpty());
	}

	@Test
	public void createMakesAndSelectsNewProject() {
		MainActivity main = choose(R.id.button_create_project);
		List<ProjectModel> projects = FloorPlanApp.getProjectManager(main).getProjects();
		assertEquals(1, projects.size());
		assertEquals(main.getString(R.string.new_project), projects.get(0).getName());
		assertEquals(projects.get(0), main.getCurrentProject());
	}

	@Test
	public void cameraPermissionGrantedOnRequestGoesOnToThePhoto() {
		// Registers a camera activity for ACTION_IMAGE_CAPTURE so the package manager can resolve
		// the capture intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		MainActivity main = choose(R.id.button_create_project);
		main.findViewById(R.id.icon_project).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		// The system's permission prompt opens, not yet the camera.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Robolectric records the request but never answers it, so the test grants the permission
		// and hands the result to the activity itself.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void bluetoothIconOpensManualConnectionWithCancel() {
		// Built with a default intent, without going through the start screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getActionBar().getCustomView().findViewById(R.id.icon_nav_bluetooth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog fragment is found by its class name, the tag it is shown with.
		Dialog dialog = ((DialogFragment) main.getFragmentManager()
				.findFragmentByTag(ConnectionDialogFragment.class.getName())).getDialog();
		Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
		assertEquals(main.getString(R.string.cancel), cancel.getText().toString());
		cancel.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After Cancel and a looper run, the fragment is gone from the manager.
		assertTrue(main.getFragmentManager().findFragmentByTag(ConnectionDialogFragment.class.getName()) == null);
	}
}
