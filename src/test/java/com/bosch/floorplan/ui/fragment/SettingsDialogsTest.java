package com.bosch.floorplan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.AppLanguage;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.project.impl.ProjectManagerImpl;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.impl.SettingsManagerImpl;
import com.bosch.floorplan.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs J31-J35: the dialogs behind the main screen's action bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsDialogsTest {

	private static FloorPlanApp app() {
		return (FloorPlanApp) RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	private static MainActivity start(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	private static MainActivity start() {
		return start(new Intent(app(), MainActivity.class));
	}

	/** Clicks an action bar button and returns the dialog fragment it opened. */
	private static <T extends Fragment> T tap(MainActivity main, int navId, Class<T> dialog) {
		main.getActionBar().getCustomView().findViewById(navId).performClick();
		idle();
		return dialog.cast(main.getFragmentManager().findFragmentByTag(dialog.getName()));
	}

	private static <T extends View> T view(DialogFragment dialog, int id) {
		return dialog.getDialog().findViewById(id);
	}

	private static void click(DialogFragment dialog, int id) {
		view(dialog, id).performClick();
		idle();
	}

	private static void select(DialogFragment dialog, int spinnerId, Object item) {
		Spinner spinner = view(dialog, spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	private static void type(DialogFragment dialog, int id, String text) {
		((EditText) view(dialog, id)).setText(text);
		idle();
	}

	@Test
	public void j31_settingsAreSavedAndKept() {
		MainActivity main = start();
		SettingsDialogFragment settings = tap(main, R.id.btn_nav_settings, SettingsDialogFragment.class);
		Spinner sp = view(settings, R.id.spinner_unit);
		System.out.println("DBG w=" + sp.getWidth() + " laid=" + sp.isLaidOut() + " sel=" + sp.getSelectedItem() + " att=" + sp.isAttachedToWindow() + " root=" + sp.getRootView() + " dlgshowing=" + settings.getDialog().isShowing());
		select(settings, R.id.spinner_unit, Unit.cm);
		System.out.println("DBG after sel=" + sp.getSelectedItem() + " text=" + ((TextView) view(settings, R.id.edittext_wall_thickness)).getText());
		type(settings, R.id.edittext_wall_thickness, "15");
		select(settings, R.id.spinner_unit, Unit.in);
		assertEquals("5.90551", ((TextView) view(settings, R.id.edittext_wall_thickness)).getText().toString());
		select(settings, R.id.spinner_decimal, "2");
		boolean grid = ((Switch) view(settings, R.id.switch_snap_to_grid)).isChecked();
		click(settings, R.id.switch_snap_to_grid);
		click(settings, R.id.button_save);
		assertFalse(settings.isAdded());

		AppSettings stored = SettingsManagerImpl.newInstance(app()).getAppSettings();
		assertEquals(Unit.in, stored.getUnit());
		assertEquals(2, stored.getDecimalPlaces());
		assertEquals(150f, stored.getWallThickness(), 0.01f);
		assertEquals(!grid, stored.isSnapToGrid());
		System.out.println("grid was " + grid);
	}
}
