/*
 * Exercises the project overview screen on a wide landscape configuration, where the project list,
 * project details, plan grid and open to-do list are all on screen at once. Data is seeded on disk
 * through a separate project manager before the activity starts, so the activity reads it from
 * files. Rows are found by their visible text and clicked through the list's own item-click path.
 * Effects are checked both on screen and in the JSON and image files under each project's folder.
 * Starting without a click leaves the first listed project selected, which several tests rely on.
 */
package com.bosch.floorplan.ui.activity;

import static com.bosch.floorplan.ui.ScreenInput.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bosch.floorplan.HostSetup;
import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.NoteTodoModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PointModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.project.impl.ProjectManagerImpl;
import com.bosch.floorplan.settings.impl.SettingsManagerImpl;
import com.bosch.floorplan.ui.fragment.PlanPreviewFragmentDialog;
import com.bosch.floorplan.ui.view.PlanBaseView;
import com.bosch.floorplan.ui.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The main screen, started with MainActivity's own intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityTest {

	/**
	 * Extras are expected under this prefix followed by the key name, for example KEY_PROJECT_ID,
	 * so the tests read them by string.
	 */
	private static final String EXTRA = "com.bosch.floorplan.ui.activity.";

	private static FloorPlanApp app() {
		return (FloorPlanApp) RuntimeEnvironment.getApplication();
	}

	private static File projectDir(String id) {
		return new File(FileUtils.getDataDir(app()), "projects/" + id);
	}

	private static ProjectModel seedProject(IProjectManager mgr, String name, int createdYear, int modifiedYear) {
		ProjectModel project = mgr.createProjectWithName(name);
		// The deprecated Date constructor counts years from 1900 and gives January 1 at local
		// midnight; for example, 2021 becomes 121.
		project.setCreatedDate(new Date(createdYear - 1900, 0, 1));
		project.setModifiedDate(new Date(modifiedYear - 1900, 0, 1));
		return project;
	}

	private static PlanModel seedPlan(ProjectModel project, String name) {
		PlanModel plan = PlanModel.newInstance(name);
		PointModel a = plan.createPointWithPosition(new CGPoint(0, 0));
		PointModel b = plan.createPointWithPosition(new CGPoint(4000, 0));
		PointModel c = plan.createPointWithPosition(new CGPoint(4000, 3000));
		plan.addWall(plan.createWallWithStartPoint(a, b, false, WallModel.getDefaultWallColor(), 200));
		plan.addWall(plan.createWallWithStartPoint(b, c, false, WallModel.getDefaultWallColor(), 200));
		plan.calculateAllWallCorners();
		// Two walls meeting at (4000, 0), with a thumbnail set so the grid cell has a bitmap to
		// show.
		plan.setThumbImage(plan.createThumbImage(160));
		project.addPlan(plan);
		return plan;
	}

	/** Three projects on disk: Alpha with two plans and to-dos, Bravo with a photo, Charlie bare. */
	private static List<ProjectModel> seedThreeProjects() throws Exception {
		IProjectManager mgr = ProjectManagerImpl.newInstance(app());
		ProjectModel alpha = seedProject(mgr, "Alpha", 2021, 2021);
		seedPlan(alpha, "Zeta plan");
		PlanModel eta = seedPlan(alpha, "Eta plan");
		NoteModel note = eta.createNoteAtPosition(new CGPoint(2000, 1500), NoteType.Todos);
		// One done and one open to-do, so the open list must leave the done one out.
		NoteTodoModel done = new NoteTodoModel("Done already");
		done.setDone(true);
		note.addTodo(done);
		note.addTodo(new NoteTodoModel("Paint the wall"));
		eta.addNote(note);
		// Dates are chosen so each sort key gives a different order: created is Charlie 2019,
		// Bravo 2020, Alpha 2021; modified before saving is Bravo 2018, Alpha 2021, Charlie 2023.
		ProjectModel bravo = seedProject(mgr, "Bravo", 2020, 2018);
		ProjectModel charlie = seedProject(mgr, "Charlie", 2019, 2023);
		mgr.saveProject(alpha);
		mgr.saveProject(bravo);
		mgr.saveProject(charlie);
		// The image is written after saving, straight into the folder the list reads a project
		// picture from.
		File image = new File(projectDir(bravo.getIdentifier()), "images/project.jpg");
		image.getParentFile().mkdirs();
		writeJpeg(image);
		return Arrays.asList(alpha, bravo, charlie);
	}

	private static void writeJpeg(File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Gives the window focus and drains the looper, so work started on focus has run before the
	 * test looks at views.
	 */
	private static MainActivity start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()
				.windowFocusChanged(true);
		idle();
		return controller.get();
	}

	private static MainActivity start() {
		return start(new Intent(app(), MainActivity.class));
	}

	private static <T extends View> T find(Activity a, int id) {
		return a.findViewById(id);
	}

	/**
	 * Idles first so adapter changes are laid out, then reads the given text view from each child
	 * currently laid out; rows not laid out are not included.
	 */
	private static List<String> texts(AbsListView list, int id) {
		idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(id);
			texts.add(String.valueOf(text.getText()));
		}
		return texts;
	}

	/**
	 * The index is among the children, which matches the order of the list built by texts.
	 */
	private static View row(AbsListView list, int id, String text) {
		int index = texts(list, id).indexOf(text);
		assertTrue(text + " not listed", index >= 0);
		return list.getChildAt(index);
	}

	/**
	 * Child index and adapter position differ once the list scrolls, so the position is asked of
	 * the list before performItemClick runs its item-click listener.
	 */
	private static void clickRow(AbsListView list, int id, String text) {
		View row = row(list, id, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/**
	 * Presses one button of the most recent AlertDialog and idles so its handler has run.
	 */
	private static void answerConfirm(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	private static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listShowsProjectsAndSelectionShowsDetailsPlansAndOpenTodos() throws Exception {
		List<ProjectModel> seeded = seedThreeProjects();
		MainActivity main = start();
		AbsListView list = find(main, R.id.list_projects);
		assertEquals(3, texts(list, R.id.txt_title).size());

		View bravo = row(list, R.id.txt_title, "Bravo");
		// The details line is the trimmed created_on text, a space, and the created date in the
		// device's long date format.
		String created = main.getString(R.string.created_on).trim() + " "
				+ android.text.format.DateFormat.getLongDateFormat(main).format(seeded.get(1).getCreatedDate());
		assertEquals(created, ((TextView) bravo.findViewById(R.id.txt_details)).getText().toString());
		// Bravo has images/project.jpg on disk, so it shows a bitmap; Charlie has none and shows
		// the placeholder resource.
		assertTrue(((ImageView) bravo.findViewById(R.id.icon_preview)).getDrawable() instanceof BitmapDrawable);
		ImageView charlieIcon = row(list, R.id.txt_title, "Charlie").findViewById(R.id.icon_preview);
		assertEquals(R.drawable.img_preview_placeholder, shadowOf(charlieIcon.getDrawable()).getCreatedFromResId());

		AbsListView grid = find(main, R.id.grid_view_plans);
		AbsListView todos = find(main, R.id.todos_list);
		clickRow(list, R.id.txt_title, "Charlie");
		assertEquals("Charlie", ((EditText) find(main, R.id.edit_project_name)).getText().toString());
		// A project without plans still has one grid cell, the one for creating a plan.
		assertEquals(1, texts(grid, R.id.label_plan_name).size());
		assertEquals(0, texts(todos, R.id.todo_text).size());
		clickRow(list, R.id.txt_title, "Alpha");
		assertTrue(row(list, R.id.txt_title, "Alpha").isActivated());
		assertEquals("Alpha", ((EditText) find(main, R.id.edit_project_name)).getText().toString());
		// The empty first label is the create cell; Eta comes before Zeta although Zeta was added
		// first.
		assertEquals("[, Eta plan, Zeta plan]", texts(grid, R.id.label_plan_name).toString());
		ImageView create = grid.getChildAt(0).findViewById(R.id.img_plan_preview);
		assertEquals(R.drawable.ic_overview_create_plan, shadowOf(create.getDrawable()).getCreatedFromResId());
		ImageView thumb = grid.getChildAt(1).findViewById(R.id.img_plan_preview);
		assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
		// Only the open to-do is listed; the done one is left out.
		assertEquals("[Paint the wall]", texts(todos, R.id.todo_text).toString());
	}

	@Test
	public void newProjectIsSavedSelectedAndEditable() throws Exception {
		Intent intent = new Intent(app(), MainActivity.class).putExtra(MainActivity.KEY_CREATE_PROJECT, true);
		MainActivity main = start(intent);
		// The create extra makes one project after focus and a delay; advancing 300 ms lets it
		// appear before the button adds a second.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		find(main, R.id.btn_new_project).performClick();
		idle();

		String name = main.getString(R.string.new_project);
		File[] folders = new File(FileUtils.getDataDir(main), "projects").listFiles();
		// Two folders, one from the extra and one from the button, each with a project.json named
		// with the new_project text.
		assertEquals(2, folders.length);
		for (File folder : folders) {
			String json = new String(Files.readAllBytes(new File(folder, "project.json").toPath()), StandardCharsets.UTF_8);
			assertEquals(name, new JSONObject(json).getString("name"));
		}
		AbsListView list = find(main, R.id.list_projects);
		assertEquals(2, texts(list, R.id.txt_title).size());
		// Exactly one of the two rows is selected.
		assertTrue(list.getChildAt(0).isActivated() != list.getChildAt(1).isActivated());
		// The new project opens in editing mode: the name field is enabled and Save is shown.
		assertTrue(find(main, R.id.edit_project_name).isEnabled());
		assertEquals(View.VISIBLE, find(main, R.id.btn_save).getVisibility());
	}

	@Test
	public void twoFocusGainsBeforeTheDelayCreateOneProject() throws Exception {
		Intent intent = new Intent(app(), MainActivity.class).putExtra(MainActivity.KEY_CREATE_PROJECT, true);
		// Two focus gains before the delayed work runs must still lead to a single project, both
		// on disk and in the list.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup()
				.windowFocusChanged(true).windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));

		assertEquals(1, new File(FileUtils.getDataDir(main), "projects").listFiles().length);
		assertEquals(1, texts((AbsListView) find(main, R.id.list_projects), R.id.txt_title).size());
	}

	@Test
	public void editedDetailsAreSavedAndListed() throws Exception {
		String id = seedThreeProjects().get(2).getIdentifier();
		MainActivity main = start();
		AbsListView list = find(main, R.id.list_projects);
		clickRow(list, R.id.txt_title, "Charlie");
		find(main, R.id.btn_edit).performClick();
		// Fields and values are paired by index, and the JSON keys below follow the same order, so
		// each input is checked against its own field.
		int[] fields = { R.id.edit_project_name, R.id.edit_customer_name, R.id.edit_street, R.id.edit_street_nr,
				R.id.edit_zip_and_place, R.id.edit_country, R.id.edit_telephone, R.id.edit_email };
		String[] values = { "Delta", "Ms Smith", "High St", "7", "12345 Town", "Land", "0123", "a@b.c" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) find(main, fields[i])).setText(values[i]);
		}
		find(main, R.id.btn_save).performClick();
		idle();

		JSONObject json = new JSONObject(new String(Files.readAllBytes(
				new File(projectDir(id), "project.json").toPath()), StandardCharsets.UTF_8));
		// JSON names of the same fields, in the same order as the inputs.
		String[] keys = { "name", "customerName", "street", "streetNo", "zipCity", "country", "phone", "email" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(values[i], json.getString(keys[i]));
		}
		assertTrue(texts(list, R.id.txt_title).contains("Delta"));
		// After saving, the form is no longer editable.
		assertFalse(find(main, R.id.edit_customer_name).isEnabled());
	}

	@Test
	public void cameraPhotoBecomesProjectImage() throws Exception {
		String id = seedThreeProjects().get(2).getIdentifier();
		// Camera permission is granted up front, so the tap goes straight to the capture intent.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		HostSetup.resetFileProvider();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		MainActivity main = start();
		AbsListView list = find(main, R.id.list_projects);
		clickRow(list, R.id.txt_title, "Charlie");

		find(main, R.id.icon_project).performClick();
		Intent capture = nextStarted(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to the provider's "ext" path, i.e. external storage (provider_paths).
		writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/ext/".length())));
		// The result carries no data; the image is expected to be taken from the file written at
		// the output Uri and stored as images/project.jpg.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
		idle();

		assertTrue(new File(projectDir(id), "images/project.jpg").isFile());
		assertTrue(((ImageView) find(main, R.id.icon_project)).getDrawable() instanceof BitmapDrawable);
		View charlie = row(list, R.id.txt_title, "Charlie");
		assertTrue(((ImageView) charlie.findViewById(R.id.icon_preview)).getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Opens the sort popup, picks an option, and returns the titles in their new order once the
	 * popup has closed.
	 */
	private static List<String> sortBy(MainActivity main, int option) {
		find(main, R.id.txt_btn_sort).performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(option).performClick();
		idle();
		assertFalse(popup.isShowing());
		return texts((AbsListView) find(main, R.id.list_projects), R.id.txt_title);
	}

	@Test
	public void sortByNameCreatedModifiedFlipsAndIsRemembered() throws Exception {
		seedThreeProjects();
		MainActivity main = start();
		assertEquals("[Alpha, Bravo, Charlie]", texts((AbsListView) find(main, R.id.list_projects), R.id.txt_title).toString());
		// Picking the key already in use flips its direction: name goes from ascending to
		// descending and back.
		assertEquals("[Charlie, Bravo, Alpha]", sortBy(main, R.id.sort_by_name).toString());
		assertEquals("[Alpha, Bravo, Charlie]", sortBy(main, R.id.sort_by_name).toString());
		// A new key starts ascending: created gives Charlie 2019, Bravo 2020, Alpha 2021.
		assertEquals("[Charlie, Bravo, Alpha]", sortBy(main, R.id.sort_by_created).toString());
		// Alpha's plans are newer than its own date, and saving wrote their date into project.json.
		assertEquals("[Bravo, Charlie, Alpha]", sortBy(main, R.id.sort_by_modified).toString());
		// Picking modified again flips it to descending, which is stored as -SORT_BY_MODIFIED.
		assertEquals("[Alpha, Charlie, Bravo]", sortBy(main, R.id.sort_by_modified).toString());
		main.finish();

		// The sort order outlives the activity: a new settings manager reads it back, and a new
		// activity lists projects in that order.
		assertEquals(-ProjectModel.SORT_BY_MODIFIED, SettingsManagerImpl.newInstance(app()).getAppSettings().getProjectSortOrder());
		MainActivity again = start();
		assertEquals("[Alpha, Charlie, Bravo]", texts((AbsListView) find(again, R.id.list_projects), R.id.txt_title).toString());
	}

	@Test
	public void deleteProjectAfterConfirmOnly() throws Exception {
		String id = seedThreeProjects().get(1).getIdentifier();
		MainActivity main = start();
		AbsListView list = find(main, R.id.list_projects);
		clickRow(list, R.id.txt_title, "Bravo");

		find(main, R.id.txt_btn_delete).performClick();
		// Cancelling leaves the folder and all three rows in place.
		answerConfirm(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(projectDir(id).isDirectory());
		assertEquals(3, texts(list, R.id.txt_title).size());

		find(main, R.id.txt_btn_delete).performClick();
		answerConfirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(projectDir(id).exists());
		assertEquals("[Alpha, Charlie]", texts(list, R.id.txt_title).toString());
		// After the selected project is deleted, the first remaining row becomes selected and its
		// details are shown.
		assertTrue(list.getChildAt(0).isActivated());
		assertEquals("Alpha", ((EditText) find(main, R.id.edit_project_name)).getText().toString());
	}

	@Test
	public void firstGridCellCreatesPlanAndOpensEditor() throws Exception {
		// No project is clicked, so Alpha, first in name order, is the selected one.
		String id = seedThreeProjects().get(0).getIdentifier();
		MainActivity main = start();
		AbsListView grid = find(main, R.id.grid_view_plans);
		// The create cell is the row with an empty plan name.
		clickRow(grid, R.id.label_plan_name, "");

		Intent intent = nextStarted(main);
		assertEquals(new ComponentName(main, PlanActivity.class), intent.getComponent());
		assertEquals(id, intent.getStringExtra(EXTRA + "KEY_PROJECT_ID"));
		assertTrue(intent.getBooleanExtra(EXTRA + "KEY_PLAN_CREATED", false));
		String planId = intent.getStringExtra(EXTRA + "KEY_PLAN_ID");
		// The new plan is saved before the editor starts, so its plan.json already holds the
		// new_plan name.
		File planJson = new File(projectDir(id), "plans/" + planId + "/plan.json");
		assertEquals(main.getString(R.string.new_plan), new JSONObject(new String(Files.readAllBytes(planJson.toPath()),
				StandardCharsets.UTF_8)).getString("name"));
		assertTrue(texts(grid, R.id.label_plan_name).contains(main.getString(R.string.new_plan)));
	}

	@Test
	public void deletePlanAfterConfirm() throws Exception {
		ProjectModel alpha = seedThreeProjects().get(0);
		String planId = alpha.getPlans().get(0).getIdentifier();
		MainActivity main = start();
		AbsListView grid = find(main, R.id.grid_view_plans);
		// Deleting through the cell's own icon and confirming removes the plan's folder, leaving
		// the create cell and Eta.
		row(grid, R.id.label_plan_name, "Zeta plan").findViewById(R.id.icon_delete_plan).performClick();
		answerConfirm(DialogInterface.BUTTON_POSITIVE);

		assertFalse(new File(projectDir(alpha.getIdentifier()), "plans/" + planId).exists());
		assertEquals("[, Eta plan]", texts(grid, R.id.label_plan_name).toString());
	}

	@Test
	public void previewIconShowsPlanDrawn() throws Exception {
		seedThreeProjects();
		MainActivity main = start();
		AbsListView grid = find(main, R.id.grid_view_plans);
		row(grid, R.id.label_plan_name, "Eta plan").findViewById(R.id.icon_show_plan_preview).performClick();
		idle();

		PlanPreviewFragmentDialog dialog = (PlanPreviewFragmentDialog) main.getFragmentManager()
				.findFragmentByTag(PlanPreviewFragmentDialog.class.getName());
		assertTrue(dialog.getDialog().isShowing());
		PlanBaseView view = dialog.getDialog().findViewById(R.id.plan_base_view);
		// Draws the preview view onto an offscreen 400 × 300 canvas; the shadow canvas counts path
		// draws, so a count above zero means the view drew paths.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		assertTrue(shadowOf(canvas).getPathPaintHistoryCount() > 0);
		dialog.getDialog().findViewById(R.id.icon_close).performClick();
		idle();
		// Closing may either dismiss the dialog or drop it, so both a null dialog and a hidden one
		// pass.
		assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
	}

	@Test
	public void openTodoOpensItsPlanAtTheNote() throws Exception {
		ProjectModel alpha = seedThreeProjects().get(0);
		PlanModel eta = alpha.getPlans().get(1);
		MainActivity main = start();
		AbsListView todos = find(main, R.id.todos_list);
		// Taps the text of the open to-do in Alpha's list, which belongs to the note on the Eta
		// plan.
		row(todos, R.id.todo_text, "Paint the wall").findViewById(R.id.todo_text).performClick();

		Intent intent = nextStarted(main);
		assertEquals(new ComponentName(main, PlanActivity.class), intent.getComponent());
		assertEquals(eta.getIdentifier(), intent.getStringExtra(EXTRA + "KEY_PLAN_ID"));
		assertEquals(eta.getAllNotes().get(0).getIdentifier(), intent.getStringExtra(EXTRA + "KEY_NOTE_ID"));
		// Defaulting to true makes a missing extra fail: opening an existing plan must report that
		// it was not created.
		assertFalse(intent.getBooleanExtra(EXTRA + "KEY_PLAN_CREATED", true));
	}
}
