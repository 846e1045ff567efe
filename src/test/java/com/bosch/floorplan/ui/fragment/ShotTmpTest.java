package com.bosch.floorplan.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.ui.activity.MainActivity;
import com.bosch.floorplan.model.ProjectModel;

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
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTmpTest {
	static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
	static void shot(DialogFragment f, String name) throws Exception {
		View v = f.getDialog().getWindow().getDecorView();
		System.out.println("SHOT " + name + " " + v.getWidth() + "x" + v.getHeight());
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b); c.drawColor(Color.DKGRAY); v.draw(c);
		try (FileOutputStream o = new FileOutputStream("/tmp/shot-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test public void shots() throws Exception {
		FloorPlanApp app = (FloorPlanApp) RuntimeEnvironment.getApplication();
		ProjectModel p = app.getProjectManager().createProjectWithName("A");
		p.addPlan(com.bosch.floorplan.model.PlanModel.newInstance("x"));
		app.getProjectManager().saveProject(p);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		idle();
		main.getActionBar().getCustomView().findViewById(R.id.btn_nav_settings).performClick(); idle();
		SettingsDialogFragment s = (SettingsDialogFragment) main.getFragmentManager().findFragmentByTag(SettingsDialogFragment.class.getName());
		shot(s, "settings");
		s.getDialog().findViewById(R.id.button_export_data).performClick(); idle();
		ExportDataDialogInfoFragment info = (ExportDataDialogInfoFragment) main.getFragmentManager().findFragmentByTag(ExportDataDialogInfoFragment.class.getName());
		shot(info, "export_info");
		info.getDialog().findViewById(R.id.select_region).performClick(); idle();
		for (android.app.Fragment f : main.getFragmentManager().getFragments()) if (f instanceof SelectRegionDialogFragment) { shot((DialogFragment) f, "select_region");
			((DialogFragment) f).getDialog().findViewById(R.id.info_popup).performClick(); idle(); }
		for (android.app.Fragment f : main.getFragmentManager().getFragments()) if (f instanceof RegionInfoDialogFragment) shot((DialogFragment) f, "region_info");
		ExportDataDialogFragment ed = ExportDataDialogFragment.newInstance(main, false, true);
		ed.show(main.getFragmentManager(), "ed"); idle(); shot(ed, "export_data_download");
		ExportDataDialogFragment ed2 = ExportDataDialogFragment.newInstance(main, true, true);
		ed2.show(main.getFragmentManager(), "ed2"); idle(); shot(ed2, "export_data_installed");
		ExportDialogFragment ex = ExportDialogFragment.newInstance(main, main);
		ex.show(main.getFragmentManager(), "ex"); idle(); shot(ex, "export");
		FaqFragmentDialog faq = FaqFragmentDialog.newInstance(main); faq.show(main.getFragmentManager(), "faq"); idle(); shot(faq, "faq");
		ImprintFragmentDialog im = ImprintFragmentDialog.newInstance(main); im.show(main.getFragmentManager(), "im"); idle(); shot(im, "imprint");
	}
}
