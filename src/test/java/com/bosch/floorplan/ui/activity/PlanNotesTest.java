/*
 * Robolectric tests that drive PlanActivity through its views and touch events, then check the
 * plan model, the plan files on disk, or a MainActivity built afterwards. Each test starts from
 * the project and single plan that setUp saves, and opens the plan through open with explicit
 * intent extras. The tests drive the screen with two kinds of helper. tap, drag and pinch send raw
 * MotionEvents in view pixels, while planTouch and planDrag turn plan millimetres into pixels with
 * the draw view's scale and translation. Several tests destroy the activity before they read
 * plan.json or start MainActivity, so they check what the stop and destroy path left behind. The
 * spinner system property set in setUp is cleared in tearDown, which keeps it inside this class.
 */
package com.bosch.floorplan.ui.activity;

import static com.bosch.floorplan.ui.ScreenInput.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bosch.floorplan.HostSetup;
import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.NoteTodoModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.ui.fragment.ShowBracketsFragmentDialog;
import com.bosch.floorplan.ui.popover.MenuLengthView;
import com.bosch.floorplan.ui.popover.MenuPopover;
import com.bosch.floorplan.ui.utils.FileUtils;
import com.bosch.floorplan.ui.view.PlanDrawView;
import com.bosch.floorplan.ui.view.ShadowLayerRenderNode;
import com.bosch.floorplan.ui.widgets.CalculatorKeyboard;
import com.bosch.floorplan.ui.widgets.CalculatorKeyboard.CalAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/** In an open plan: notes, draft image, calculator, plan details, brackets notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowLayerRenderNode.class)
public class PlanNotesTest {
	/**
	 * Created fresh in setUp for every test. The tests pass these instances to open and assert on
	 * them after driving the activity.
	 */
	private ProjectModel project;
	private PlanModel plan;

	/** A project with one new plan, saved as the main screen saves it. */
	@Before
	public void setUp() {
		IProjectManager pm = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getProjectManager();
		project = pm.createProjectWithName("Project");
		plan = PlanModel.newInstance("Plan");
		project.addPlan(plan);
		// The project is marked modified before saveProject, in the order the main screen uses.
		// open later finds the project and plan by these identifiers.
		project.setModified(true);
		pm.saveProject(project);
		// Robolectric's spinner calls the listener from every setSelection, also from the
		// setSelection(0) the note popover makes in that listener; the real one reports changes.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		HostSetup.resetFileProvider();
	}

	@After
	public void tearDown() {
		// Cleared here so the real-spinner setting from setUp does not carry over into other test
		// classes run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Opens the plan with the extras MainActivity.showPlan passes. */
	static ActivityController<PlanActivity> open(ProjectModel project, PlanModel plan) {
		// KEY_PLAN_CREATED is false because the plan already exists and was saved in setUp. The
		// project and plan are found by identifier, not passed as objects.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class)
				.putExtra(PlanActivity.KEY_PROJECT_ID, project.getIdentifier())
				.putExtra(PlanActivity.KEY_PLAN_ID, plan.getIdentifier())
				.putExtra(PlanActivity.KEY_PLAN_CREATED, false);
		// setup() runs create, start, resume and makes the window visible. The caller gets the
		// controller so it can later pause, stop and destroy the activity.
		ActivityController<PlanActivity> c = Robolectric.buildActivity(PlanActivity.class, intent).setup();
		idle();
		return c;
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same view-pixel point, 50 ms apart. That gap is well under the
		// platform's long-press timeout, so the pair reads as a tap. The events are not recycled.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Picks a note tool in the feedback menu and taps the plan there. */
	private static void placeNote(PlanActivity a, int tool, float x) {
		// The feedback module is clicked first so that its tool button can be clicked next. The
		// note lands at view pixel (x, 300), which later taps reuse to hit the same note.
		a.findViewById(R.id.menu_feedback).performClick();
		a.findViewById(tool).performClick();
		tap(a.findViewById(R.id.plan_draw_view), x, 300);
	}

	private static File jpeg(File f) throws Exception {
		// Creates the parent folders first, since the target can sit in the app data directory or
		// the cache directory.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The 40 by 30 size matters: the photo test waits for the decoded drawable to report a
			// width of exactly 40.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Places a photo note and picks the image menu entry at the given position. */
	private static Intent pickImage(PlanActivity a, int option, float x) {
		placeNote(a, R.id.menu_feedback_photo, x);
		// option is a spinner position: the photo test uses 2 for the camera and 1 for the
		// gallery. Position 0 is the one the popover resets itself to.
		Spinner spinner = (Spinner) a.findViewById(R.id.popover_note_image_add);
		assertTrue(spinner.isShown());
		spinner.setSelection(option);
		idle();
		// getNextStartedActivityForResult takes the entry off the shadow's queue, so each pick
		// reads only the intent its own selection started.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static List<View> rows(AbsListView list) {
		// Measures and lays the list out at 600 by 600 px so the adapter creates child rows.
		// Without this, getChildCount stays 0 in a view that has never been laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 600);
		List<View> rows = new ArrayList<>();
		// Only rows that fit in the 600 px area become children. Callers call rows again after a
		// click to read the rebuilt rows.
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
		// The text goes straight into the field and no save button is pressed. Only the lifecycle
		// teardown on the next line stands between this edit and the reload.
		text.setText("Check the socket");
		c.pause().stop().destroy();

		// Without plans in memory the project manager reads them from disk, as at the next start.
		project.getPlans().clear();
		PlanActivity again = open(project, plan).get();
		// Read through the manager of the reopened activity, after its in-memory plans were
		// cleared. The note text therefore comes from the file written on destroy.
		PlanModel loaded = FloorPlanApp.getProjectManager(again).getProjectById(project.getIdentifier(), 1)
				.getPlanById(plan.getIdentifier());
		assertEquals("Check the socket", loaded.getAllNotes().get(0).getText());
	}

	@Test
	public void photoNoteFromCameraAndGalleryShowsItsImageStoredInThePlan() throws Exception {
		// Camera and storage are granted up front so the spinner choices start their intents at
		// once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		PlanActivity a = open(project, plan).get();
		View drawView = a.findViewById(R.id.plan_draw_view);

		// Position 2 must start ACTION_IMAGE_CAPTURE. The first photo note sits at x 500.
		Intent camera = pickImage(a, 2, 500);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data, so the capture is written in advance to image.jpg in
		// the data directory. That is the file the test expects the activity to import.
		File shot = jpeg(new File(FileUtils.getDataDir(a), "image.jpg"));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		File images = new File(FileUtils.getDataDir(a), "projects/" + project.getIdentifier() + "/plans/"
				+ plan.getIdentifier() + "/images");
		File photo = plan.getAllNotes().get(0).getImageFile();
		// The imported photo must sit in projects/<project>/plans/<plan>/images under the data
		// directory, and the capture file must be gone afterwards.
		assertEquals(images, photo.getParentFile());
		assertTrue(photo.exists());
		assertFalse(shot.exists());
		// The import reselects the note, which closes its popover; the next two taps on the note
		// deselect it and open it again.
		tap(drawView, 500, 300);
		tap(drawView, 500, 300);
		ImageView image = (ImageView) a.findViewById(R.id.popover_note_image);
		assertTrue(image.isShown());
		// Decoding may finish later than idle, so this polls up to 100 times with 50 ms sleeps,
		// about 5 seconds, until the drawable has the 40 px width that jpeg wrote.
		for (int i = 0; i < 100 && image.getDrawable().getIntrinsicWidth() != 40; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(40, image.getDrawable().getIntrinsicWidth());

		// One more tap on the first note before the second note is placed at x 700, away from it.
		tap(drawView, 500, 300);
		File picked = jpeg(new File(a.getCacheDir(), "picked.jpg"));
		Intent gallery = pickImage(a, 1, 700);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery answers with a file URI in the cache directory. The second note, index 1,
		// must hold a byte-for-byte copy of it in the same images folder.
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
			// Each entry is committed with the IME done action, so all three reach the list
			// without any button press.
			input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		idle();
		AbsListView list = (AbsListView) a.findViewById(R.id.popover_note_todo_list);
		List<View> rows = rows(list);
		// Newest first; an empty text is taken as it is and adds an entry too.
		assertEquals(3, rows.size());
		assertEquals("", ((TextView) rows.get(0).findViewById(R.id.todo_text)).getText().toString());
		// With newest first, row 2 is "Buy paint": clicking its text ticks it. Row 0 is the empty
		// entry, which is deleted.
		rows.get(2).findViewById(R.id.todo_text).performClick();
		rows.get(0).findViewById(R.id.todo_delete).performClick();
		// Rows are read again after the changes. The remaining order is "Fix door" unchecked, then
		// "Buy paint" checked.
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

	@Test
	public void undoAfterCheckingATodoLeavesItOpenAgain() {
		PlanActivity a = open(project, plan).get();
		placeNote(a, R.id.menu_feedback_todo, 400);
		EditText input = (EditText) a.findViewById(R.id.popover_note_todo_input);
		input.setText("Buy paint");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// Clicking the row's text view, which is a CheckBox, marks the single entry done.
		rows((AbsListView) a.findViewById(R.id.popover_note_todo_list)).get(0).findViewById(R.id.todo_text).performClick();
		NoteTodoModel todo = plan.getAllNotes().get(0).getTodos().get(0);
		assertTrue(todo.isDone());
		// Undo must reverse the check on the same NoteTodoModel instance that was read before it.
		a.findViewById(R.id.menu_undo).performClick();
		assertFalse(todo.isDone());
	}

	private JSONObject planJson() throws Exception {
		// plan.json lives in the folder that holds the plan's images folder. Callers see only what
		// has been written to disk at the moment of the call.
		File planFile = new File(plan.getImagesFolder().getParentFile(), "plan.json");
		return new JSONObject(new String(Files.readAllBytes(planFile.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Builds an event with pointer ids 0 and 1, placed span px apart horizontally around (cx, cy).
	 * For example, cx 500 and span 250 put them at x 375 and 625.
	 */
	private static MotionEvent pointers(long t, int action, float cx, float cy, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -span : span) / 2;
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// ACTION_DOWN and ACTION_UP carry only pointer 0. Every other action carries both fingers.
		int count = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) ? 1 : 2;
		// The trailing arguments are meta state 0, button state 0, x and y precision 1, then
		// device id, edge flags, source and flags, all 0.
		return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void drag(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves, 20 ms apart, each a fifth of the way. With dx 50 they land at x+10, x+20 and
		// so on up to x+50. Unlike tap, drag does not idle afterwards.
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Two fingers around (cx, cy) moving apart from one span to the other. */
	private static void pinch(View v, float cx, float cy, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_DOWN, cx, cy, from));
		// The pointer index 1 is shifted into the action's pointer-index bits, so the second
		// finger goes down as pointer 1.
		v.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
		for (int i = 1; i <= 10; i++) {
			// Ten moves widen the span linearly. From 250 to 500 the fingers step 25 px apart each
			// time and end at twice their starting span.
			v.dispatchTouchEvent(pointers(t + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 10));
		}
		// Pointer 1 lifts first, then pointer 0 ends the gesture with ACTION_UP.
		v.dispatchTouchEvent(pointers(t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
		v.dispatchTouchEvent(pointers(t + 260, MotionEvent.ACTION_UP, cx, cy, to));
	}

	@Test
	public void draftImageFromGalleryShowsUnderThePlanAndKeepsSliderMoveAndScale() throws Exception {
		ActivityController<PlanActivity> c = open(project, plan);
		PlanActivity a = c.get();
		a.findViewById(R.id.menu_slide).performClick();
		// The background import button sits in the slide menu opened just before. Its click must
		// start a gallery pick for a result.
		a.findViewById(R.id.button_import_background).performClick();
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = new File(a.getCacheDir(), "draft.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 200 by 100 JPEG, wider than it is tall, chosen as the draft image.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		ImageView draft = (ImageView) a.findViewById(R.id.plan_draft_view);
		assertTrue(draft.isShown());
		assertTrue(draft.getScaleX() > 0);
		assertEquals(0f, draft.getTranslationX(), 0.5f);
		assertTrue(plan.getDraftImageFile().exists());

		float alpha = draft.getAlpha();
		SeekBar slider = (SeekBar) a.findViewById(R.id.draftSlider);
		// A tap a quarter of the way along the slider track must make the draft more opaque than
		// it started.
		tap(slider, slider.getWidth() / 4f, slider.getHeight() / 2f);
		assertTrue(draft.getAlpha() > alpha);
		// Captured after the tap so that plan.json can be compared with it once the activity is
		// destroyed.
		float visibility = plan.getDraftVisibility();

		a.findViewById(R.id.button_move_background).performClick();
		// The gestures go to the draft's parent view, after move mode is switched on by the button
		// above.
		View stage = (View) draft.getParent();
		CGPoint start = new CGPoint(plan.getDraftPosition());
		drag(stage, 100, 100, 50, 30);
		// The scale is read before the pinch. A 250 to 500 px pinch doubles the finger span, and
		// the test asks only for more than 1.5 times this value.
		float fitted = plan.getDraftScale();
		pinch(stage, 500, 300, 250, 500);
		a.findViewById(R.id.button_save).performClick();
		// Position and scale are read from the model only after the save button is pressed.
		CGPoint moved = plan.getDraftPosition();
		assertTrue(moved.x > start.x && moved.y > start.y);
		float scale = plan.getDraftScale();
		assertTrue(scale > 1.5f * fitted);
		c.pause().stop().destroy();

		JSONObject json = planJson();
		// Each field has its own tolerance: 1e-4 for visibility, 1e-3 for scale and 0.01 for each
		// coordinate.
		assertEquals(visibility, json.getDouble("draftVisibility"), 1e-4);
		assertEquals(scale, json.getDouble("draftScale"), 1e-3);
		assertEquals(moved.x, json.getJSONObject("draftPosition").getDouble("x"), 0.01);
		assertEquals(moved.y, json.getJSONObject("draftPosition").getDouble("y"), 0.01);
	}

	private static void press(CalculatorKeyboard keys, CalAction... typed) {
		for (CalAction key : typed) {
			for (int i = 0; i < keys.getChildCount(); i++) {
				// Keys are matched by comparing the child's tag with the CalAction by identity.
				// Only direct children are searched, and a key with no match is skipped without
				// error.
				if (keys.getChildAt(i).getTag() == key) {
					keys.getChildAt(i).performClick();
				}
			}
		}
	}

	@Test
	public void calculatorComputesAndCanBeDraggedAndClosed() {
		PlanActivity a = open(project, plan).get();
		a.findViewById(R.id.menu_calculator).performClick();
		idle();
		View calculator = a.findViewById(R.id.calculator_popup);
		assertTrue(calculator.isShown());
		CalculatorKeyboard keys = (CalculatorKeyboard) a.findViewById(R.id.keyboard_calculator);
		// 2.5 + 1.25 gives 3.75.
		press(keys, CalAction.Num_2, CalAction.Dot, CalAction.Num_5, CalAction.Add, CalAction.Num_1,
				CalAction.Dot, CalAction.Num_2, CalAction.Num_5, CalAction.Result);
		assertEquals("3.75", ((TextView) a.findViewById(R.id.text_value)).getText().toString());
		// a chain is worked out from left to right: 3.75 − 1 + 2
		press(keys, CalAction.Sub, CalAction.Num_1, CalAction.Add, CalAction.Num_2, CalAction.Result);
		assertEquals("4.75", ((TextView) a.findViewById(R.id.text_value)).getText().toString());

		int left = ((FrameLayout.LayoutParams) calculator.getLayoutParams()).leftMargin;
		int top = ((FrameLayout.LayoutParams) calculator.getLayoutParams()).topMargin;
		// A drag of (120, 80) on the popup's first child must move its margins by exactly those
		// amounts, one pixel of margin per pixel of drag.
		drag(((FrameLayout) calculator).getChildAt(0), 20, 20, 120, 80);
		idle();
		assertEquals(left + 120, ((FrameLayout.LayoutParams) calculator.getLayoutParams()).leftMargin);
		assertEquals(top + 80, ((FrameLayout.LayoutParams) calculator.getLayoutParams()).topMargin);
		calculator.findViewById(R.id.icon_close).performClick();
		assertFalse(calculator.isShown());
	}

	@Test
	public void planDetailsShowModifiedDateAndRenameReachesTheMainGrid() throws Exception {
		ActivityController<PlanActivity> c = open(project, plan);
		PlanActivity a = c.get();
		// The arrow in the action bar's custom view opens the plan details panel.
		a.getActionBar().getCustomView().findViewById(R.id.icon_nav_arrow).performClick();
		idle();
		assertTrue(a.findViewById(R.id.plan_details_slide_in).isShown());
		// The expected text uses the default locale's medium date format for the plan's modified
		// date.
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(plan.getModifiedDate()),
				((TextView) a.findViewById(R.id.txt_modified_date)).getText().toString());
		EditText name = (EditText) a.findViewById(R.id.edit_plan_name);
		// The name field stays disabled until edit is pressed, and save disables it again.
		assertFalse(name.isEnabled());
		a.findViewById(R.id.btn_edit).performClick();
		name.setText("Attic");
		a.findViewById(R.id.btn_save).performClick();
		assertFalse(name.isEnabled());
		assertEquals("Attic", ((TextView) a.findViewById(R.id.text_nav_title)).getText().toString());
		// Checked before the activity is destroyed, so the rename must already be in plan.json at
		// this point.
		assertEquals("Attic", planJson().getString("name"));
		c.pause().stop().destroy();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		List<View> cells = rows((AbsListView) main.findViewById(R.id.grid_view_plans));
		// The renamed plan is looked for in the grid cell at position 1, not 0.
		assertEquals("Attic", ((TextView) cells.get(1).findViewById(R.id.label_plan_name)).getText().toString());
	}

	/** Touches the plan view at a plan point (mm). */
	private static void planTouch(PlanDrawView v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Plan mm become view pixels as value * planScale + translation. For example, 2000 mm at
		// scale 0.1 with dx 40 gives pixel 240. No idle follows a single touch.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * v.getPlanScale() + v.getTranslationDx(),
				y * v.getPlanScale() + v.getTranslationDy(), 0));
	}

	private static void planDrag(PlanDrawView v, float x0, float y0, float x1, float y1) {
		planTouch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// Four moves, each a quarter of the way, then up at the end point; idle runs only once,
		// after the up.
		for (int i = 1; i <= 4; i++) {
			planTouch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		planTouch(v, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	/** Taps a wall in select mode and enters its first length (cm) in the wall popover. */
	private static void enterLength(PlanActivity a, WallModel wall, String cm) {
		PlanDrawView v = (PlanDrawView) a.findViewById(R.id.plan_draw_view);
		// The tap is sent only when a different wall, or none, is selected. It hits the wall's
		// centre point in plan mm.
		if (v.getSelectedWall() != wall) {
			planTouch(v, MotionEvent.ACTION_DOWN, wall.getCenterPoint().x, wall.getCenterPoint().y);
			planTouch(v, MotionEvent.ACTION_UP, wall.getCenterPoint().x, wall.getCenterPoint().y);
			idle();
		}
		MenuPopover popover = null;
		// Keeps the last visible MenuPopover found in the popup layer.
		for (MenuPopover p : all(a.findViewById(R.id.plan_popup_layer), MenuPopover.class)) {
			if (p.isVisible()) popover = p;
		}
		showPage(popover, 1);
		// Page 1 of the popover holds the length view, and its field 0 gets the centimetre text.
		enter(find(popover, MenuLengthView.class), 0, cm);
	}

	@Test
	public void flaggedLengthShowsBracketsNoticeKeptInPlanAndUnlockingShowsToast() throws Exception {
		ActivityController<PlanActivity> c = open(project, plan);
		PlanActivity a = c.get();
		PlanDrawView v = (PlanDrawView) a.findViewById(R.id.plan_draw_view);
		a.findViewById(R.id.menu_create).performClick();
		a.findViewById(R.id.menu_create_rectangle).performClick();
		// A rectangle from (2000, 2000) to (5000, 4000) plan mm, 3000 by 2000, whose walls are
		// then read by index.
		planDrag(v, 2000, 2000, 5000, 4000);
		a.findViewById(R.id.menu_select).performClick();
		// Indices 1 and 3 are used as bottom and top, relying on the order in which the rectangle
		// tool adds its walls.
		WallModel bottom = plan.getAllWalls().get(1);
		WallModel top = plan.getAllWalls().get(3);
		// The first length scales the plan and is copied to the parallel wall, both locked.
		enterLength(a, top, "400");
		assertTrue(bottom.isMeasureLock1());
		// Stretching the top would break the bottom's locked length: it is undone and flagged.
		enterLength(a, top, "500");
		// The notice is looked up by its class name, which serves as its fragment tag.
		ShowBracketsFragmentDialog notice = (ShowBracketsFragmentDialog) a.getFragmentManager()
				.findFragmentByTag(ShowBracketsFragmentDialog.class.getName());
		View dialog = notice.getDialog().getWindow().getDecorView();
		assertEquals(a.getString(R.string.measurement_shown_in_brackets),
				((TextView) dialog.findViewById(R.id.text_info)).getText().toString());
		// The box is ticked before OK. The dontShowBracketsMessage flag in plan.json is checked at
		// the end of the test.
		dialog.findViewById(R.id.check_dont_show_again).performClick();
		dialog.findViewById(R.id.button_ok).performClick();
		idle();
		assertFalse(notice.isAdded());
		// Ticked "don't show again": the next flagged length shows nothing.
		enterLength(a, top, "600");
		assertNull(a.getFragmentManager().findFragmentByTag(ShowBracketsFragmentDialog.class.getName()));

		// Dragging a corner of the locked bottom wall unlocks it and says so.
		CGPoint corner = bottom.getEndPosition();
		// Starts on the bottom wall's end point in plan mm and drags it 500 in x and 500 in y.
		planDrag(v, corner.x, corner.y, corner.x + 500, corner.y + 500);
		assertFalse(bottom.isMeasureLock1());
		// Only the toast's custom view is checked, by finding its lock text child.
		assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_lock_text));
		c.pause().stop().destroy();
		// Read after destroy, so the flag must be on disk once the activity is gone.
		assertTrue(planJson().getBoolean("dontShowBracketsMessage"));
	}
}
