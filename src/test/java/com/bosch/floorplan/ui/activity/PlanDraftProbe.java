package com.bosch.floorplan.ui.activity;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanDraftProbe {
	@Test
	public void probe() throws Exception {
		IProjectManager pm = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getProjectManager();
		ProjectModel project = pm.createProjectWithName("Project");
		PlanModel plan = PlanModel.newInstance("Plan");
		project.addPlan(plan);
		project.setModified(true);
		pm.saveProject(project);
		PlanActivity a = PlanNotesTest.open(project, plan).get();
		a.findViewById(R.id.menu_slide).performClick();
		PlanNotesTest.idle();
		View popup = a.findViewById(R.id.plan_draft_popup);
		System.out.println("popup shown " + popup.isShown() + " " + popup.getWidth() + "x" + popup.getHeight());
		a.findViewById(R.id.button_import_background).performClick();
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		File f = new File(a.getCacheDir(), "draft.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		PlanNotesTest.idle();
		ImageView draft = (ImageView) a.findViewById(R.id.plan_draft_view);
		for (int i = 0; i < 20; i++) { Thread.sleep(50); PlanNotesTest.idle(); }
		System.out.println("draft shown " + draft.isShown() + " d=" + draft.getDrawable() + " alpha " + draft.getAlpha() + " scale " + draft.getScaleX() + " tx " + draft.getTranslationX() + " size " + draft.getWidth() + "x" + draft.getHeight() + " file " + plan.getDraftImageFile() + " " + plan.hasDraftImage() + " vis " + plan.getDraftVisibility() + " scale " + plan.getDraftScale());
		SeekBar slider = (SeekBar) a.findViewById(R.id.draftSlider);
		System.out.println("slider enabled " + slider.isEnabled() + " progress " + slider.getProgress());
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		System.out.println("slider progress " + slider.getProgress() + " vis " + plan.getDraftVisibility() + " alpha " + draft.getAlpha());
	}
}
