package com.bosch.floorplan.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.ui.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J21: text, photo and to-do notes placed in an open plan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanNotesTest {
	private ProjectModel project;
	private PlanModel plan;

	/** A project with one new plan, saved as the main screen saves it. */
	@Before
	public void setUp() {
		IProjectManager pm = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getProjectManager();
		project = pm.createProjectWithName("Project");
		plan = PlanModel.newInstance("Plan");
		project.addPlan(plan);
		project.setModified(true);
		pm.saveProject(project);
		// Robolectric's spinner calls the listener from every setSelection, also from the
		// setSelection(0) the note popover makes in that listener; the real one reports changes.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Opens the plan with the extras MainActivity.showPlan passes. */
	static ActivityController<PlanActivity> open(ProjectModel project, PlanModel plan) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class)
				.putExtra(PlanActivity.KEY_PROJECT_ID, project.getIdentifier())
				.putExtra(PlanActivity.KEY_PLAN_ID, plan.getIdentifier())
				.putExtra(PlanActivity.KEY_PLAN_CREATED, false);
		ActivityController<PlanActivity> c = Robolectric.buildActivity(PlanActivity.class, intent).setup();
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Picks a note tool in the feedback menu and taps the plan there. */
	private static void placeNote(PlanActivity a, int tool, float x) {
		a.findViewById(R.id.menu_feedback).performClick();
		a.findViewById(tool).performClick();
		tap(a.findViewById(R.id.plan_draw_view), x, 300);
	}

	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Places a photo note and picks the image menu entry at the given position. */
	private static Intent pickImage(PlanActivity a, int option, float x) {
		placeNote(a, R.id.menu_feedback_photo, x);
		Spinner spinner = (Spinner) a.findViewById(R.id.popover_note_image_add);
		assertTrue(spinner.isShown());
		spinner.setSelection(option);
		idle();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static List<View> rows(AbsListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 600);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	@Test
	public void textNoteKeepsItsTextAfterReopening() {
		ActivityController<PlanActivity> c = open(project, plan);
		placeNote(c.get(), R.id.menu_feedback_note, 400);
		EditText text = (EditText) c.get().findViewById(R.id.popover_note_text);
		assertTrue(text.isShown());
		text.setText("Check the socket");
		c.pause().stop().destroy();

		project.getPlans().clear();
		PlanActivity again = open(project, plan).get();
		PlanModel loaded = FloorPlanApp.getProjectManager(again).getProjectById(project.getIdentifier(), 1)
				.getPlanById(plan.getIdentifier());
		assertEquals("Check the socket", loaded.getAllNotes().get(0).getText());
	}

	@Test
	public void photoNoteFromCameraAndGalleryShowsItsImageStoredInThePlan() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		PlanActivity a = open(project, plan).get();
		View drawView = a.findViewById(R.id.plan_draw_view);

		Intent camera = pickImage(a, 2, 500);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = jpeg(new File(FileUtils.getDataDir(a), "image.jpg"));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		File images = new File(FileUtils.getDataDir(a), "projects/" + project.getIdentifier() + "/plans/"
				+ plan.getIdentifier() + "/images");
		File photo = plan.getAllNotes().get(0).getImageFile();
		assertEquals(images, photo.getParentFile());
		assertTrue(photo.exists());
		assertFalse(shot.exists());
		// The import reselects the note, which closes its popover; the next two taps on the note
		// deselect it and open it again.
		tap(drawView, 500, 300);
		tap(drawView, 500, 300);
		ImageView image = (ImageView) a.findViewById(R.id.popover_note_image);
		assertTrue(image.isShown());
		for (int i = 0; i < 50 && image.getDrawable().getIntrinsicWidth() != 40; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(40, image.getDrawable().getIntrinsicWidth());

		tap(drawView, 500, 300);
		File picked = jpeg(new File(a.getCacheDir(), "picked.jpg"));
		Intent gallery = pickImage(a, 1, 700);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		File fromGallery = plan.getAllNotes().get(1).getImageFile();
		assertEquals(images, fromGallery.getParentFile());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(fromGallery.toPath()));
	}

	@Test
	public void todoNoteAddsChecksAndDeletesAndMainListsTheOpenOne() {
		ActivityController<PlanActivity> c = open(project, plan);
		PlanActivity a = c.get();
		placeNote(a, R.id.menu_feedback_todo, 400);
		EditText input = (EditText) a.findViewById(R.id.popover_note_todo_input);
		assertTrue(input.isShown());
		for (String text : new String[] {"Buy paint", "Fix door", ""}) {
			input.setText(text);
			input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		idle();
		AbsListView list = (AbsListView) a.findViewById(R.id.popover_note_todo_list);
		List<View> rows = rows(list);
		// Newest first; an empty text is taken as it is and adds an entry too.
		assertEquals(3, rows.size());
		assertEquals("", ((TextView) rows.get(0).findViewById(R.id.todo_text)).getText().toString());
		rows.get(2).findViewById(R.id.todo_text).performClick();
		rows.get(0).findViewById(R.id.todo_delete).performClick();
		rows = rows(list);
		assertEquals(2, rows.size());
		assertFalse(((CheckBox) rows.get(0).findViewById(R.id.todo_text)).isChecked());
		assertTrue(((CheckBox) rows.get(1).findViewById(R.id.todo_text)).isChecked());
		c.pause().stop().destroy();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		List<View> open = rows((AbsListView) main.findViewById(R.id.todos_list));
		assertEquals(1, open.size());
		assertEquals("Fix door", ((TextView) open.get(0).findViewById(R.id.todo_text)).getText().toString());
	}
}
