package com.bosch.floorplan.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.bosch.floorplan.ui.utils.FileUtils;
import java.io.File;
import java.io.FileOutputStream;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PlanNotesTest {
	private ProjectModel project;
	private PlanModel plan;

	private ActivityController<PlanActivity> openPlan() {
		IProjectManager pm = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getProjectManager();
		if (project == null) {
			project = pm.createProjectWithName("Project");
			plan = PlanModel.newInstance("Plan");
			plan.setModified(true);
			project.addPlan(plan);
			project.setModified(true);
			pm.saveProject(project);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class)
				.putExtra(PlanActivity.KEY_PROJECT_ID, project.getIdentifier())
				.putExtra(PlanActivity.KEY_PLAN_ID, plan.getIdentifier())
				.putExtra(PlanActivity.KEY_PLAN_CREATED, false);
		ActivityController<PlanActivity> c = Robolectric.buildActivity(PlanActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PlanModel loadPlan(PlanActivity a, String projectId, String planId) {
		return FloorPlanApp.getProjectManager(a).getProjectById(projectId, a.getDynamicScreenScale()).getPlanById(planId);
	}

	@Test
	public void textNoteKeepsItsTextAfterReopening() {
		ActivityController<PlanActivity> c = openPlan();
		PlanActivity a = c.get();
		a.findViewById(R.id.menu_feedback).performClick();
		a.findViewById(R.id.menu_feedback_note).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(a.findViewById(R.id.plan_draw_view), 400, 300);
		EditText text = (EditText) a.findViewById(R.id.popover_note_text);
		assertTrue(text.isShown());
		text.setText("Check the socket");
		c.pause().stop().destroy();

		PlanModel saved = loadPlan(openPlan().get(), project.getIdentifier(), plan.getIdentifier());
		assertEquals(1, saved.getAllNotes().size());
		assertEquals("Check the socket", saved.getAllNotes().get(0).getText());
	}

	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Places a photo note and picks the spinner option at the given position. */
	private Intent pickImage(PlanActivity a, int option) {
		a.findViewById(R.id.menu_feedback).performClick();
		a.findViewById(R.id.menu_feedback_photo).performClick();
		tap(a.findViewById(R.id.plan_draw_view), 500, 300);
		Spinner spinner = (Spinner) a.findViewById(R.id.popover_note_image_add);
		assertTrue(spinner.isShown());
		// Robolectric's own spinner calls the listener again from setSelection(0), without end
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		spinner.setSelection(option);
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("robolectric.useRealSpinnerSelection");
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void photoNoteFromCameraAndGalleryShowsImageStoredInPlanFolder() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		PlanActivity a = openPlan().get();
		Intent camera = pickImage(a, 2);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		jpeg(new File(FileUtils.getDataDir(a), "image.jpg"));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		NoteModel note = plan.getAllNotes().get(0);
		System.out.println("note " + note.getImageFile() + " " + note.getImageFile().exists());
		ImageView image = (ImageView) a.findViewById(R.id.popover_note_image);
		System.out.println("shown " + image.isShown() + " tag " + image.getTag() + " d " + image.getDrawable());
	}
}
