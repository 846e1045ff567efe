package com.bosch.floorplan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bosch.floorplan.stubs.StandInLaserMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (not a test): does the host's part of starting the app on a landscape tablet.
 * Robolectric creates FloorPlanApp; this pairs the stand-in laser meter, answers the location
 * prompt with "allow", launches the manifest's launcher activity, runs the main looper past the
 * splash, lets the Bluetooth stack report the meter to the running scan, prints the activity and
 * fragments shown and, in native graphics (pom's start-picture profile, x86_64), saves a PNG of the
 * screen under target/.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInLaserMeter meter = StandInLaserMeter.pair(StandInLaserMeter.GLM_100);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meter.getDevice()));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		System.out.println("Activity: " + activity.getClass().getName());
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			System.out.println("Fragment: " + fragment.getClass().getName());
			Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
			if (dialog != null && dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				canvas.save();
				canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			File png = new File("target/start.png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + png.getAbsolutePath());
		} else {
			System.out.println("Screen: no picture (native graphics need Linux x86_64)");
		}
		meter.close();
	}
}
