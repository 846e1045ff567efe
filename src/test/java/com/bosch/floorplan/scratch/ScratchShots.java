package com.bosch.floorplan.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.stubs.StandInLaserMeter;
import com.bosch.floorplan.ui.activity.MainActivity;
import com.bosch.floorplan.ui.activity.StartActivity;
import com.bosch.floorplan.ui.fragment.ConnectionTestDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScratchShots {
	static void shot(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
			if (dialog != null && dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				canvas.save();
				canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		try (FileOutputStream out = new FileOutputStream("/tmp/start/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void shots() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
		StandInLaserMeter meter = StandInLaserMeter.pair(StandInLaserMeter.GLM_100);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		shot(start, "splash");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		DialogFragment cd = (DialogFragment) start.getFragmentManager().findFragmentByTag("com.bosch.floorplan.ui.fragment.ConnectionDialogFragment");
		shot(start, "connect_empty");
		RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, meter.getDevice()));
		shadowOf(Looper.getMainLooper()).idle();
		cd.getDialog().findViewById(R.id.button_connect).performClick();
		for (int i = 0; i < 200 && start.getFragmentManager().findFragmentByTag(ConnectionTestDialogFragment.class.getName()) == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
		DialogFragment td = (DialogFragment) start.getFragmentManager().findFragmentByTag(ConnectionTestDialogFragment.class.getName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shot(start, "test0");
		td.getDialog().findViewById(R.id.line_left).performClick();
		for (int i = 0; i < 200 && !meter.isAutoSyncOn(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
		meter.measure(3.4);
		for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shot(start, "test1");
		td.getDialog().findViewById(R.id.button_continue).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shot(start, "choose");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shot(main, "main");
		meter.close();
	}
}
