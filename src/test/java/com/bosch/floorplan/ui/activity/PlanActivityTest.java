/*
 * Robolectric tests that drive the plan editor through the same path a user takes: setUp saves a
 * project, and open() starts the main screen, picks the plan from its grid and launches the editor
 * from the intent that the main screen records. Tests give positions in plan millimetres relative
 * to ox and oy. touch() turns these into screen pixels with the draw view's scale and translation,
 * so open() must run before any touch, tap or drag. All tests share the fields for the project,
 * plan, main screen, editor and draw view, and leave() shuts the editor down before a test reads
 * the files it wrote. ShadowRewoundPath is enabled only for the wall popover test.
 */
package com.bosch.floorplan.ui.activity;

import static com.bosch.floorplan.ui.ScreenInput.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.floorplan.ui.view.ShadowLayerRenderNode;
import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.PlanObjectType;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.MeasurementModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.project.impl.ProjectManagerImpl;
import com.bosch.floorplan.ui.popover.MenuLengthView;
import com.bosch.floorplan.ui.popover.MenuMeasureLineView;
import com.bosch.floorplan.ui.popover.MenuObjectDimensionView;
import com.bosch.floorplan.ui.popover.MenuPopover;
import com.bosch.floorplan.ui.popover.MenuThicknessView;
import com.bosch.floorplan.ui.popover.WallAnglePopover;
import com.bosch.floorplan.stubs.StandInLaserMeter;
import com.bosch.floorplan.ui.popup.PlanNavigatorPopup;
import com.bosch.floorplan.ui.utils.FileUtils;
import com.bosch.floorplan.ui.utils.JsonUtils;
import com.bosch.floorplan.ui.view.PlanDrawView;
import com.bosch.floorplan.ui.widgets.NumericKeyboard;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The plan editor, opened from the main screen's plan grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowLayerRenderNode.class)
public class PlanActivityTest {

	/**
	 * The application's own project manager; setUp creates and saves the project through it, so
	 * the main screen lists that project.
	 */
	private IProjectManager mgr;
	private ProjectModel project;
	/**
	 * Set by the first open() from the plan id the main screen puts in its intent, then reused
	 * when a test reopens the plan.
	 */
	private PlanModel plan;
	/**
	 * Null until the first open(), which uses that to choose between the "new plan" cell and
	 * reopening the existing plan.
	 */
	private MainActivity main;
	/**
	 * Replaced on every open(); leave() drives it through pause, stop and destroy.
	 */
	private ActivityController<PlanActivity> controller;
	private PlanActivity activity;
	private PlanDrawView drawView;
	/** The plan point (mm) a little inside the visible top left corner; the touches are relative to it. */
	private float ox, oy;
	/**
	 * Set only by the meter test; tearDown uses a non-null value to know that a Bluetooth
	 * connection must be closed.
	 */
	private StandInLaserMeter meter;

	/** A saved project; its plan is made by the main screen's "new plan" cell. */
	@Before
	public void setUp() {
		mgr = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getProjectManager();
		project = mgr.createProjectWithName("House");
		// The project is flagged as modified before saveProject is called.
		project.setModified(true);
		mgr.saveProject(project);
	}

	@After
	public void tearDown() {
		if (meter != null) {
			// Disconnects through the last opened editor's device manager before the meter itself
			// closes, so no connection outlives the test.
			FloorPlanApp.getBTDeviceManager(activity).disconnect();
			meter.close();
		}
	}

	@Test
	public void opensWithGridRulerMenusAndTitleAndKeepsWallsAndThumbnail() throws Exception {
		open();
		assertEquals(activity.getString(R.string.new_plan), ((TextView) activity.findViewById(R.id.text_nav_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.plan_grid_view).getVisibility());
		assertTrue(activity.findViewById(R.id.scale_ratio_view).isShown());
		assertTrue(activity.findViewById(R.id.frame_menu_left).isShown());
		assertTrue(activity.findViewById(R.id.frame_menu_bottom).isShown());

		// Chooses the line tool, then drags a 4000 mm horizontal wall.
		chooseTool(R.id.menu_create, R.id.menu_create_line);
		drag(2000, 2000, 6000, 2000);
		assertEquals(1, plan.getAllWalls().size());
		leave();

		// The plan is stored under projects/<project id>/plans/<plan id> in the app's data dir;
		// plan.json and images/thumb.png sit inside it.
		File planDir = new File(FileUtils.getDataDir(activity), "projects/" + project.getIdentifier() + "/plans/" + plan.getIdentifier());
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(planDir, "plan.json").toPath()), StandardCharsets.UTF_8));
		assertEquals(activity.getString(R.string.new_plan), json.getString("name"));
		assertTrue(json.getBoolean("gridVisible"));
		assertTrue(new File(planDir, "images/thumb.png").isFile());
		// A separate manager instance reads the project from disk, so these checks see what
		// leave() saved rather than the in-memory plan.
		PlanModel saved = ProjectManagerImpl.newInstance(activity).getProjectById(project.getIdentifier(), 1f).getPlanById(plan.getIdentifier());
		assertEquals(1, saved.getAllWalls().size());
		// The drag ran from 2000 to 6000 mm, so the saved wall should be about 4000 mm long.
		assertEquals(4000, saved.getAllWalls().get(0).getWallLength(), 50);

		// Back on the main screen the plan's cell shows the new thumbnail.
		AbsListView grid = main.findViewById(R.id.grid_view_plans);
		layout(grid);
		// Child 0 is the "new plan" cell that open() clicks, so child 1 is this plan's cell.
		ImageView preview = grid.getChildAt(1).findViewById(R.id.img_plan_preview);
		assertTrue(preview.getDrawable() instanceof BitmapDrawable);

		// The second open() goes through main.showPlan rather than the grid, and the wall must
		// still be there.
		open();
		assertEquals(1, plan.getAllWalls().size());
	}

	@Test
	public void drawsLineRectangleAndPolygonWallsThatJoinAndSplit() {
		open();
		chooseTool(R.id.menu_create, R.id.menu_create_line);
		drag(2000, 2000, 6000, 2000);
		WallModel first = plan.getAllWalls().get(0);
		// A wall drawn from the end of another joins it; one drawn from its middle splits it.
		drag(6000, 2000, 6000, 5000);
		assertEquals(2, plan.getConnectedWallsForPoint(first.getEndPoint(), null).size());
		// Starts in the middle of the first wall: it splits into two walls, and with the new wall
		// and the corner wall that makes 4. The split point then joins 3 walls.
		drag(4000, 2000, 4000, 4000);
		assertEquals(4, plan.getAllWalls().size());
		assertEquals(3, plan.findNearestPoint(point(4000, 2000), 10, null).getWallIdentifiers().size());

		chooseTool(R.id.menu_create, R.id.menu_create_rectangle);
		// A rectangle adds 4 walls: 4 + 4 = 8.
		drag(8000, 2000, 12000, 5000);
		assertEquals(8, plan.getAllWalls().size());

		chooseTool(R.id.menu_create, R.id.menu_create_polygon);
		// Three corners, then a tap back on the first one closes the polygon with 3 walls: 8 + 3 =
		// 11.
		tap(2000, 6000);
		tap(6000, 6000);
		tap(6000, 8500);
		tap(2000, 6000);
		assertEquals(11, plan.getAllWalls().size());
	}

	@Test
	public void selectsMovesAndDeletesWallsAndCornersWithTheMagnifier() {
		open();
		chooseTool(R.id.menu_create, R.id.menu_create_line);
		drag(2000, 2000, 6000, 2000);
		drag(6000, 2000, 6000, 5000);
		WallModel first = plan.getAllWalls().get(0);
		activity.findViewById(R.id.menu_select).performClick();
		// A tap at the middle of the first wall selects it and enables delete.
		tap(4000, 2000);
		assertEquals(first, drawView.getSelectedWall());
		assertTrue(activity.findViewById(R.id.menu_delete).isEnabled());

		// Dragging the selected wall's middle 1000 mm down moves both of its ends to y = oy +
		// 3000.
		drag(4000, 2000, 4000, 3000);
		assertEquals(oy + 3000, first.getStartPosition().y, 1);
		assertEquals(oy + 3000, first.getEndPosition().y, 1);

		View magnifier = activity.findViewById(R.id.magnifier_view);
		// Down on the moved wall's corner and then moves show the magnifier while the corner is
		// dragged; it hides on up, leaving the end at x = ox + 7000.
		touch(MotionEvent.ACTION_DOWN, 6000, 3000);
		touch(MotionEvent.ACTION_MOVE, 6500, 3000);
		touch(MotionEvent.ACTION_MOVE, 7000, 3000);
		assertEquals(View.VISIBLE, magnifier.getVisibility());
		touch(MotionEvent.ACTION_UP, 7000, 3000);
		assertEquals(View.GONE, magnifier.getVisibility());
		assertEquals(ox + 7000, first.getEndPosition().x, 1);

		// The wall now runs from 2000 to 7000 mm at y 3000, so 4000 still hits it.
		tap(4000, 3000);
		activity.findViewById(R.id.menu_delete).performClick();
		assertEquals(1, plan.getAllWalls().size());
		assertFalse(plan.getAllWalls().contains(first));
		assertFalse(activity.findViewById(R.id.menu_delete).isEnabled());
	}

	/**
	 * Walls mitre their corners when the plan is drawn and side lengths are read from them, so a
	 * frame() comes between the steps as on a device.
	 */
	@Test
	@Config(shadows = ShadowRewoundPath.class)
	public void wallPopoverSetsLengthLockThicknessColourAndTheAngle() {
		open();
		chooseTool(R.id.menu_create, R.id.menu_create_line);
		// A 2 m wall, then a 3 m wall that starts at its end and forms a corner.
		drag(2000, 2000, 4000, 2000);
		drag(4000, 2000, 4000, 5000);
		WallModel first = plan.getAllWalls().get(0);
		WallModel second = plan.getAllWalls().get(1);
		// Draws once so the corners are mitred before the popover reads any side length.
		frame();
		activity.findViewById(R.id.menu_select).performClick();
		tap(3000, 2000);
		MenuPopover popover = visibleMenuPopover();

		// The first length (cm) scales the whole plan: 4 m on the outer side of the 2 m wall
		// (2.10 m with its corner) makes the 3 m wall 5.85 m.
		showPage(popover, 1);
		// Field 0 of the length page, in cm: 400 becomes 4000 mm.
		enter(find(popover, MenuLengthView.class), 0, "400");
		frame();
		assertEquals(4000, first.getMeasureLength1(), 0.1);
		assertEquals(5850, second.getWallLength(), 60);
		// An entered length is locked; the lock button unlocks it and locks it again.
		assertTrue(first.isMeasureLock1());
		// The lock button on field 0 flips the lock; two clicks bring it back to locked.
		find(popover, MenuLengthView.class).getValueFields().get(0).getLockButton().performClick();
		assertFalse(first.isMeasureLock1());
		find(popover, MenuLengthView.class).getValueFields().get(0).getLockButton().performClick();
		assertTrue(first.isMeasureLock1());

		showPage(popover, 0);
		// Thickness is also entered in cm: 30 becomes 300 mm.
		enter(find(popover, MenuThicknessView.class), 0, "30");
		assertEquals(300, first.getWallThickness(), 0.1);
		showPage(popover, 2);
		// Each tile shows its own colour; a tap gives the wall that colour.
		ViewGroup colors = (ViewGroup) popover.findViewById(R.id.wall_color);
		// Tile i of the colour page shows WallModel.wallColors[i]; tiles 3 and 4 are checked so a
		// shared colour across tiles would fail.
		assertEquals(WallModel.wallColors[3], tileColor(colors.getChildAt(3)));
		assertEquals(WallModel.wallColors[4], tileColor(colors.getChildAt(4)));
		colors.getChildAt(3).performClick();
		assertEquals(WallModel.wallColors[3], first.getWallColor());

		// Another wall locks its drawn length, then gets 2.50 m and keeps the lock; a zero
		// length clears it.
		frame();
		tap(second.getCenterPoint());
		popover = visibleMenuPopover();
		showPage(popover, 1);
		// The length page now edits the newly tapped wall, not the first one.
		assertEquals(second, find(popover, MenuLengthView.class).getSelectedWall());
		find(popover, MenuLengthView.class).getValueFields().get(0).getLockButton().performClick();
		assertTrue(second.isMeasureLock1());
		enter(find(popover, MenuLengthView.class), 0, "250");
		assertEquals(2500, second.getMeasureLength1(), 0.1);
		assertTrue(second.isMeasureLock1());
		// An entry of 0 sets the measured length to 0.
		enter(find(popover, MenuLengthView.class), 0, "0");
		assertEquals(0, second.getMeasureLength1(), 0.1);
		// "Change view" opens the wall's second side in the wall view.
		showPage(popover, 3);
		// The side 2 button only records a start request; the wall view is checked through the
		// intent's wall id and side extras.
		popover.findViewById(R.id.side2Button).performClick();
		Intent wallView = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallViewActivity.class.getName(), wallView.getComponent().getClassName());
		assertEquals(second.getIdentifier(), wallView.getStringExtra(WallViewActivity.KEY_WALL_ID));
		assertEquals(2, wallView.getIntExtra(WallViewActivity.KEY_WALL_SIDE, 0));

		chooseTool(R.id.menu_measure, R.id.menu_measure_angle);
		// The angle tool needs a corner, and the first wall's end is the corner it shares with the
		// second wall.
		tap(first.getEndPosition());
		WallAnglePopover angle = find(activity.findViewById(R.id.plan_popup_layer), WallAnglePopover.class);
		assertTrue(angle.isVisible());
		type(find(angle, NumericKeyboard.class), "90");
		WallModel wall = angle.getSelectedWallAngle().getWall();
		// 90 typed in degrees is stored in radians, π/2. useStartAngle tells which end of the
		// chosen wall holds it.
		assertEquals(Math.PI / 2, angle.getSelectedWallAngle().useStartAngle() ? wall.getMeasureStartArc() : wall.getMeasureEndArc(), 0.001);
	}

	@Test
	public void placesStairsAndSetsLengthWidthStagesAndDirection() {
		open();
		chooseTool(R.id.menu_create, R.id.menu_create_stairs);
		// A tap with the stairs tool places a stairs object, selects it and opens its popover.
		tap(5000, 5000);
		PlanObjectModel stairs = plan.getAllPlanObjects().get(0);
		assertEquals(PlanObjectType.Stairs, stairs.getPlanObjectType());
		assertEquals(stairs, drawView.getSelectedPlanObject());

		MenuObjectDimensionView fields = find(visibleMenuPopover(), MenuObjectDimensionView.class);
		// Fields 0 to 3 are length (cm), width (cm), stages and direction: 300 cm becomes 3000 mm
		// and 100 cm becomes 1000 mm, while 15 stages and 90 are kept as entered.
		enter(fields, 0, "300");
		enter(fields, 1, "100");
		enter(fields, 2, "15");
		enter(fields, 3, "90");
		assertEquals(3000, stairs.getMeasureLength(), 0.1);
		assertEquals(1000, stairs.getMeasureWidth(), 0.1);
		assertEquals(15, stairs.getStages());
		assertEquals(90, stairs.getDirection(), 0.1);
	}

	@Test
	public void measuresAreasAnglesWallsFromTheMeterAndLines() throws Exception {
		open();
		// Walls 20 cm thick around a 4 x 3 m room.
		chooseTool(R.id.menu_create, R.id.menu_create_rectangle);
		// The drawn rectangle is 4200 x 3200 mm; less 200 mm of wall on each axis this leaves the
		// 4000 x 3000 mm room, 12,000,000 mm², that the area check expects.
		drag(2000, 2000, 6200, 5200);

		chooseTool(R.id.menu_measure, R.id.menu_measure_area);
		// Choosing the area tool is enough to detect the room; no tap is needed.
		assertEquals(1, plan.getAllDetectedRooms().size());
		assertEquals(12000000, plan.getAllDetectedRooms().get(0).getSurface(), 1000);
		AppSettings settings = FloorPlanApp.getSettingsManager(activity).getAppSettings();
		// The label is the total_surface string, ": ", then the surface formatted by the app
		// settings.
		assertEquals(activity.getString(R.string.total_surface) + ": " + settings.getFormattedUnitValue(12000000, true, false, true),
				((TextView) activity.findViewById(R.id.label_total_surface)).getText().toString());

		// The angle popover shows the corner's right angle.
		chooseTool(R.id.menu_measure, R.id.menu_measure_angle);
		// 150 mm inside the rectangle's top left corner at 2000, 2000, where two walls meet at a
		// right angle.
		tap(2150, 2150);
		WallAnglePopover angle = find(activity.findViewById(R.id.plan_popup_layer), WallAnglePopover.class);
		assertTrue(angle.isVisible());
		assertEquals("90", ((TextView) angle.findViewById(R.id.valueLabel)).getText().toString());

		// Single: the meter's 3.10 m fills the selected wall's length field with the next tap.
		chooseTool(R.id.menu_measure, R.id.menu_measure_single);
		// Looked up before the tap so the test can check that the tap edits this same wall.
		WallModel top = plan.findNearestWall(point(4000, 2000), 10, null);
		tap(4000, 2000);
		MenuLengthView length = find(activity.findViewById(R.id.plan_popup_layer), MenuLengthView.class);
		assertTrue(length.isShown());
		// The meter is paired, then connected through the app's Bluetooth manager; connect must
		// return true.
		meter = StandInLaserMeter.pair(StandInLaserMeter.GLM_100);
		assertTrue(FloorPlanApp.getBTDeviceManager(activity).connect(meter.getDevice()));
		// The measurement is sent only once the meter reports auto sync on.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return meter.isAutoSyncOn();
			}
		});
		// 3.10 m arrives as 3100 mm once the measurement manager has stored it.
		meter.measure(3.10);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FloorPlanApp.getMeasurementManager(activity).getCount() > 0;
			}
		});
		// Clicking the box of field 0 takes the waiting measurement into the selected wall's first
		// length.
		length.getValueFields().get(0).findViewById(R.id.boxView).performClick();
		assertEquals(3100, top.getMeasureLength1(), 0.1);
		AbsListView measurements = length.findViewById(R.id.measurement_list);
		// The measurement list's first item is that same 3100 mm value.
		assertEquals(3100, ((MeasurementModel) measurements.getAdapter().getItem(0)).getValue(), 0.1);

		// Point to point: a tapped measure line shows its length and takes the meter's value.
		chooseTool(R.id.menu_measure, R.id.menu_measure_point_to_point);
		// A 3000 mm measure line, which the popover then shows.
		drag(2000, 8000, 5000, 8000);
		MeasureLineModel line = plan.getAllMeasureLines().get(0);
		assertEquals(3000, line.getLineLength(), 1);
		tap(3500, 8000);
		assertTrue(find(activity.findViewById(R.id.plan_popup_layer), MenuMeasureLineView.class).isShown());
		// Results are in metres: 2.95 becomes 2950 mm; idle() runs any work posted for the result.
		activity.onMeasurementResult(2.95f);
		idle();
		assertEquals(2950, line.getMeasureLength(), 0.1);
	}

	@Test
	public void switchingToAreaHidesTheMeasureLinePopoverAndTheMeterLeavesTheLine() {
		open();
		chooseTool(R.id.menu_create, R.id.menu_create_rectangle);
		drag(2000, 2000, 6200, 5200);
		chooseTool(R.id.menu_measure, R.id.menu_measure_point_to_point);
		drag(2000, 8000, 5000, 8000);
		MeasureLineModel line = plan.getAllMeasureLines().get(0);
		tap(3500, 8000);
		MenuMeasureLineView popover = find(activity.findViewById(R.id.plan_popup_layer), MenuMeasureLineView.class);
		assertTrue(popover.isShown());
		// Switching to the area tool hides the measure line popover.
		chooseTool(R.id.menu_measure, R.id.menu_measure_area);
		assertFalse(popover.isShown());
		// With the popover hidden, the meter result reaches no line, so the line's measured length
		// stays 0.
		activity.onMeasurementResult(2.95f);
		idle();
		assertEquals(0, line.getMeasureLength(), 0.1);
	}

	@Test
	public void undoTakesTheLastWallAwayAndRedoBringsItBack() {
		open();
		View undo = activity.findViewById(R.id.menu_undo);
		View redo = activity.findViewById(R.id.menu_redo);
		// Undo is disabled while the plan has no steps.
		assertFalse(undo.isEnabled());
		chooseTool(R.id.menu_create, R.id.menu_create_line);
		drag(2000, 2000, 6000, 2000);
		drag(6000, 2000, 6000, 5000);
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());

		// Each drag is one undo step: two undos remove both walls and disable undo, and two redos
		// bring both back and disable redo.
		undo.performClick();
		assertEquals(1, plan.getAllWalls().size());
		assertTrue(redo.isEnabled());
		undo.performClick();
		assertEquals(0, plan.getAllWalls().size());
		assertFalse(undo.isEnabled());
		redo.performClick();
		redo.performClick();
		assertEquals(2, plan.getAllWalls().size());
		assertFalse(redo.isEnabled());
		assertTrue(undo.isEnabled());
	}

	@Test
	public void pinchAndPanMoveThePlanTheNavigatorPansAndTheGridToggles() throws Exception {
		open();
		activity.findViewById(R.id.menu_select).performClick();
		float scale = drawView.getTranslationScale();
		// Fingers centred at 600, 400 px move from 200 to 600 px apart, so the zoom must grow by
		// more than 1.5 times.
		pinch(600, 400, 200, 600);
		assertTrue(drawView.getTranslationScale() > scale * 1.5);

		float dx = drawView.getTranslationDx();
		// A one-finger pan of 200 px to the left, in raw screen pixels, lowers the translation by
		// 200 px.
		screenTouch(MotionEvent.ACTION_DOWN, 800, 600);
		screenTouch(MotionEvent.ACTION_MOVE, 700, 550);
		screenTouch(MotionEvent.ACTION_MOVE, 600, 500);
		screenTouch(MotionEvent.ACTION_UP, 600, 500);
		assertEquals(dx - 200, drawView.getTranslationDx(), 1);

		// Dragging the navigator's frame pans the plan the other way.
		activity.findViewById(R.id.menu_navigator).performClick();
		PlanNavigatorPopup navigator = activity.findViewById(R.id.plan_navigator_popup);
		assertTrue(navigator.isVisible());
		dx = drawView.getTranslationDx();
		View frame = navigator.findViewById(R.id.frame);
		// Moves the navigator frame 10 px left; the plan's translation must rise, the opposite
		// way.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
		frame.dispatchTouchEvent(e);
		e.setAction(MotionEvent.ACTION_MOVE);
		e.setLocation(90, 100);
		frame.dispatchTouchEvent(e);
		e.setAction(MotionEvent.ACTION_UP);
		frame.dispatchTouchEvent(e);
		assertTrue(drawView.getTranslationDx() > dx);

		activity.findViewById(R.id.menu_grid).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.plan_grid_view).getVisibility());
		float zoom = drawView.getTranslationScale();
		// contentOffset is saved as the negated translation, so it is compared with -dx.
		float offset = -drawView.getTranslationDx();
		leave();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(FileUtils.getDataDir(activity), "projects/"
				+ project.getIdentifier() + "/plans/" + plan.getIdentifier() + "/plan.json").toPath()), StandardCharsets.UTF_8));
		assertFalse(json.getBoolean("gridVisible"));
		assertEquals(zoom, json.getDouble("zoomScale"), 0.001);
		assertEquals(offset, JsonUtils.CGPointFromString(json.getString("contentOffset")).x, 0.01);
	}

	// ---------------------------------------------------------------------------------------------

	/** Opens the plan as the main screen does: the first time through its "new plan" cell. */
	private void open() {
		Intent intent;
		// On the first call there is no main screen yet, so the plan comes from the grid's "new
		// plan" cell.
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			AbsListView grid = main.findViewById(R.id.grid_view_plans);
			// The grid has no children until it is laid out.
			layout(grid);
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			// Robolectric records the start request instead of launching it; its intent is reused
			// to build the editor.
			intent = shadowOf(main).getNextStartedActivity();
			// The new plan's id is read from the intent under this key and looked up in the
			// in-memory project.
			plan = project.getPlanById(intent.getStringExtra("com.bosch.floorplan.ui.activity.KEY_PLAN_ID"));
		} else {
			// Later calls reopen the same plan through the main screen and take its new intent.
			main.showPlan(project, plan, false, null);
			intent = shadowOf(main).getNextStartedActivity();
		}
		// setup() takes the editor through create, start and resume.
		controller = Robolectric.buildActivity(PlanActivity.class, intent).setup();
		activity = controller.get();
		drawView = activity.findViewById(R.id.plan_draw_view);
		// Draws once and runs posted tasks so the scale and translation read below are settled.
		frame();
		idle();
		// The plan point at the screen's left edge is -dx / planScale, rounded up to a whole
		// metre. For example, dx = -250 px at 0.1 px/mm gives 2500 mm, which rounds up to 3000 mm,
		// just inside the view.
		ox = (float) Math.ceil(-drawView.getTranslationDx() / drawView.getPlanScale() / 1000) * 1000;
		oy = (float) Math.ceil(-drawView.getTranslationDy() / drawView.getPlanScale() / 1000) * 1000;
	}

	/** Draws the plan view as a device's next frame does. */
	private void frame() {
		// A bitmap the size of the view stands in for the screen, so the view must already have a
		// non-zero size.
		drawView.draw(new Canvas(Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void leave() {
		// The nav menu button comes first and then the lifecycle runs down; tests that read
		// plan.json and the thumbnail rely on both.
		activity.findViewById(R.id.text_nav_menu).performClick();
		controller.pause().stop().destroy();
		idle();
	}

	/**
	 * Runs posted work first, then forces a fixed 1000 x 1000 px layout so an adapter view creates
	 * its children.
	 */
	private static void layout(View view) {
		idle();
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 1000);
	}

	/**
	 * Opens the module's submenu, then picks the tool; idle() after each click lets posted UI
	 * changes run before the next one.
	 */
	private void chooseTool(int module, int tool) {
		activity.findViewById(module).performClick();
		idle();
		activity.findViewById(tool).performClick();
		idle();
	}

	/**
	 * Turns an offset from ox, oy into an absolute plan point in mm.
	 */
	private CGPoint point(float x, float y) {
		return new CGPoint(ox + x, oy + y);
	}

	/** Touches the plan view at a plan point (mm from the point at ox, oy). */
	private void touch(int action, float x, float y) {
		// Screen position = (plan mm) * planScale + translation, the inverse of the ox and oy
		// formula in open().
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action,
				(ox + x) * drawView.getPlanScale() + drawView.getTranslationDx(),
				(oy + y) * drawView.getPlanScale() + drawView.getTranslationDy(), 0);
		drawView.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(CGPoint p) {
		tap(p.x - ox, p.y - oy);
	}

	/**
	 * Down and up at one point with no move in between, then idle so the result of the tap is
	 * applied.
	 */
	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/**
	 * Four moves at quarter steps; for example, 2000 to 6000 passes 3000, 4000 and 5000 and ends
	 * at 6000.
	 */
	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	private static int tileColor(View tile) {
		// The tile's background is a layer list; its layer with the color id is a
		// GradientDrawable, and that drawable's default colour is the one shown.
		return ((GradientDrawable) ((LayerDrawable) tile.getBackground()).findDrawableByLayerId(R.id.color)).getColor().getDefaultColor();
	}

	/** Touches the plan view at a screen point. */
	private void screenTouch(int action, float x, float y) {
		// Coordinates are raw view pixels, not plan millimetres.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		drawView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Two fingers around a centre move apart from one distance to another. */
	private void pinch(float cx, float cy, float from, float to) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		long down = SystemClock.uptimeMillis();
		// Step 0 puts down finger 0, step 1 adds finger 1 (pointer index 1 shifted into the
		// action), steps 2 to 5 move, step 6 lifts finger 1 and step 7 lifts finger 0.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
		for (int step = 0; step < actions.length; step++) {
			// Half the finger gap: (step - 1) / 4 is clamped to 0..1. For 200 to 600, steps 0 and
			// 1 give 100, step 2 gives 150, step 3 gives 200, step 4 gives 250, and steps 5 to 7
			// give 300.
			float half = (from + (to - from) * Math.max(0, Math.min(1, (step - 1) / 4f))) / 2;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = cx + (i == 0 ? -half : half);
				coords[i].y = cy;
			}
			// Only the first and last events carry a single pointer, to match their DOWN and UP
			// actions.
			int count = step == 0 || step == actions.length - 1 ? 1 : 2;
			// Event times step by 20 ms from a shared down time so the moves form one gesture.
			MotionEvent e = MotionEvent.obtain(down, down + step * 20, actions[step], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			drawView.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}

	/**
	 * Returns the first visible menu popover in the popup layer, or null when none is shown.
	 */
	private MenuPopover visibleMenuPopover() {
		for (MenuPopover p : all(activity.findViewById(R.id.plan_popup_layer), MenuPopover.class)) {
			if (p.isVisible()) return p;
		}
		return null;
	}

	/**
	 * Host part for Robolectric's legacy graphics mode: its Path still reports itself non-empty
	 * after rewind() or reset(), where a device's is empty, so a wall would never rebuild its
	 * corners after invalidateCorners. This one is empty again after either.
	 */
	@Implements(Path.class)
	public static class ShadowRewoundPath extends ShadowLegacyPath {

		@Implementation
		protected void reset() {
			super.reset();
			// After the reset, the legacy shadow's cached emptiness flag is set back to true, so
			// the path reads as empty and a wall rebuilds its corners.
			ReflectionHelpers.setField(ShadowLegacyPath.class, this, "mCachedIsEmpty", true);
		}
	}
}
