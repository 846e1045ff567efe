package com.bosch.floorplan.ui.activity;

import static com.bosch.floorplan.ui.ScreenInput.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.enums.WallObjectSubType;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.project.impl.ProjectManagerImpl;
import com.bosch.floorplan.stubs.StandInLaserMeter;
import com.bosch.floorplan.ui.popover.MenuDimensionView;
import com.bosch.floorplan.ui.popover.MenuPopover;
import com.bosch.floorplan.ui.popover.MenuPositionView;
import com.bosch.floorplan.ui.popover.MenuTypeView;
import com.bosch.floorplan.ui.popover.MenuWallHeightView;
import com.bosch.floorplan.ui.view.WallDrawView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

/** The wall view, opened as the plan editor opens it for a chosen wall side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WallViewActivityTest {

	private ProjectModel project;
	private PlanModel plan;
	private WallModel wall;
	private WallObjectModel window;
	/**
	 * Replaced by each call to open, so after a reopen the controller, activity and draw view
	 * fields all point at the new instance.
	 */
	private ActivityController<WallViewActivity> controller;
	private WallViewActivity activity;
	private WallDrawView drawView;
	/**
	 * Set only by the meter test. tearDown uses a non-null value to know there is a connection to
	 * end.
	 */
	private StandInLaserMeter meter;

	/** A project with a plan holding one 4 m wall with a window on its first side, saved. */
	@Before
	public void setUp() {
		IProjectManager mgr = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getProjectManager();
		project = mgr.createProjectWithName("House");
		plan = PlanModel.newInstance("Ground floor");
		project.addPlan(plan);
		// A straight wall from (10000, 10000) to (14000, 10000), 4000 mm long, which the first
		// test reads back as the side length.
		wall = plan.createWallWithStartPoint(plan.createPointWithPosition(new CGPoint(10000, 10000)),
				plan.createPointWithPosition(new CGPoint(14000, 10000)), false, WallModel.getDefaultWallColor(), 240);
		plan.addWall(wall);
		plan.calculateAllWallCorners();
		WallSideModel side = WallSideModel.createWithPlan(plan, wall, WallSideSelection.First);
		// Placed at (2000, 1000) on side First, the spot where the first test taps to select it.
		window = side.createObjectAtPosition(new CGPoint(2000, 1000), WallObjectType.Window);
		wall.addObject(window);
		// Cleared so the setup edits are not on the undo stack when a test presses undo.
		plan.clearUndoStack();
		mgr.saveProject(project);
		// Both the project and the plan are saved, so that WallViewActivity and reloadWall find
		// the plan on disk.
		mgr.savePlan(project, plan);
	}

	@Test
	public void opensTheWallSideWithItsObjectsAndBackSavesThePlan() {
		open();
		assertEquals("Ground floor", ((TextView) activity.findViewById(R.id.text_nav_title)).getText().toString());
		assertEquals(4000, drawView.getWallSideModel().getWallSideLength(), 1);
		// The window drawn at 2 m is where a tap finds it; dragging it moves it 1 m to the left.
		tap(2000, 1000);
		assertEquals(window, drawView.getSelectedWallObject());
		// Dragging from x 2000 to x 1000 at the same height must leave the window's x at 1000.
		drag(2000, 1000, 1000, 1000);
		assertEquals(1000, window.getX(), 1);

		// The nav menu text ends the activity. The saved position is checked only after the full
		// lifecycle teardown.
		activity.findViewById(R.id.text_nav_menu).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		WallObjectModel saved = reloadWall().getAllWallObjects().get(0);
		assertEquals(1000, saved.getX(), 1);
	}

	@Test
	public void addsDoorWindowAndSocketAndSetsTheDoor() {
		open();
		chooseTool(R.id.menu_create, R.id.menu_create_door);
		// A door placed at (600, 1500). Its dimensions are typed in cm and read back in mm: 90
		// becomes 900 and 200 becomes 2000.
		tap(600, 1500);
		WallObjectModel door = drawView.getSelectedWallObject();
		assertEquals(WallObjectType.Door, door.getObjectType());
		MenuPopover popover = visibleObjectPopover();
		enter(find(popover, MenuDimensionView.class), 0, "90");
		enter(find(popover, MenuDimensionView.class), 1, "200");
		assertEquals(900, door.getWidth(), 0.1);
		assertEquals(2000, door.getHeight(), 0.1);
		showPage(popover, 1);
		// Position field 0 set to 30 cm puts the door rectangle's left edge at 300 mm.
		enter(find(popover, MenuPositionView.class), 0, "30");
		assertEquals(300, drawView.getWallSideModel().rectFromObject(door).left, 1);
		showPage(popover, 2);
		((ViewGroup) find(popover, MenuTypeView.class).findViewById(R.id.object_subtype_grid)).getChildAt(0).performClick();
		assertEquals(WallObjectSubType.LeftUp, door.getObjectSubTypeForWallSide(WallSideSelection.First));

		// A window tapped in at the top right corner is kept whole inside the wall.
		chooseTool(R.id.menu_create, R.id.menu_create_window);
		tap(3950, 50);
		WallObjectModel outer = drawView.getSelectedWallObject();
		RectF rect = drawView.getWallSideModel().rectFromObject(outer);
		assertEquals(WallObjectType.Window, outer.getObjectType());
		assertEquals(4000, rect.right, 1);
		assertEquals(0, rect.top, 1);
		chooseTool(R.id.menu_create, R.id.menu_create_energy);
		tap(3000, 2100);
		assertEquals(WallObjectType.Energy, drawView.getSelectedWallObject().getObjectType());
		controller.pause().stop().destroy();

		List<WallObjectModel> objects = reloadWall().getAllWallObjects();
		// Four objects: the setup window, the door, the corner window and the socket. The door is
		// at index 1 because it was the first one this test added.
		assertEquals(4, objects.size());
		WallObjectModel savedDoor = objects.get(1);
		assertEquals(900, savedDoor.getWidth(), 0.1);
		assertEquals(2000, savedDoor.getHeight(), 0.1);
		assertEquals(WallObjectSubType.LeftUp, savedDoor.getObjectSubTypeForWallSide(WallSideSelection.First));
		// Reopening replaces controller, activity and drawView, then shows the four saved objects.
		open();
		assertEquals(4, drawView.getWallSideModel().getWall().getAllWallObjects().size());
	}

	@Test
	public void wallHeightNoteDeleteUndoRedoAndMeterValues() throws Exception {
		meter = StandInLaserMeter.pair(StandInLaserMeter.GLM_100);
		final IBTDeviceManager bt = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getBTDeviceManager();
		assertTrue(bt.connect(meter.getDevice()));
		// Waits until the manager's connection state reads 2 and the meter reports auto sync on,
		// before the view is opened.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bt.getConnectionState() == 2 && meter.isAutoSyncOn();
			}
		});
		open();
		// A tap beside the left end of the wall opens the wall height popover with its keyboard.
		tap(40, 1200);
		// 260 typed in cm must become 2600 in the wall's first measured height.
		enter(find(activity.findViewById(R.id.wall_popup_layer), MenuWallHeightView.class), 0, "260");
		assertEquals(2600, wall.getMeasureHeight1(), 0.1);

		chooseTool(R.id.menu_feedback, R.id.menu_feedback_note);
		tap(3200, 600);
		NoteModel note = drawView.getSelectedNote();
		((EditText) activity.findViewById(R.id.popover_note_text)).setText("Tiles up to 1.2 m");
		assertEquals("Tiles up to 1.2 m", note.getText());
		assertTrue(wall.getAllNotes().contains(note));

		// positionFromObject gives the window's point in wall-side mm, which tap converts to
		// pixels.
		tap(drawView.getWallSideModel().positionFromObject(window));
		assertEquals(window, drawView.getSelectedWallObject());
		// The meter's 1.15 m fills the open width field; a value in area mode only warns.
		find(visibleObjectPopover(), MenuDimensionView.class).getValueFields().get(0).findViewById(R.id.boxView).performClick();
		// A 1.15 m reading must set the width to 1150.
		meter.measure(1.15);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return window.getWidth() == 1150;
			}
		});
		final TextView status = (TextView) activity.findViewById(R.id.text_bt_status);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status.getText().toString().equals(activity.getString(R.string.measurement_value_received));
			}
		});
		// A reading with two values leaves the width at 1150 and only changes the status text.
		meter.measure(2, 4.5);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status.getText().toString().equals(activity.getString(R.string.please_switch_to_distance_measure_mode_on_your_glm));
			}
		});
		assertEquals(1150, window.getWidth(), 0.1);

		// Delete removes the selected window, undo brings it back and redo removes it again, each
		// checked on the wall's object list.
		activity.findViewById(R.id.menu_delete).performClick();
		assertFalse(wall.getAllWallObjects().contains(window));
		activity.findViewById(R.id.menu_undo).performClick();
		assertTrue(wall.getAllWallObjects().contains(window));
		activity.findViewById(R.id.menu_redo).performClick();
		assertFalse(wall.getAllWallObjects().contains(window));
	}

	// ---------------------------------------------------------------------------------------------

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallViewActivity.class)
				.putExtra(WallViewActivity.KEY_PROJECT_ID, project.getIdentifier())
				.putExtra(WallViewActivity.KEY_PLAN_ID, plan.getIdentifier())
				.putExtra(WallViewActivity.KEY_WALL_ID, wall.getIdentifier())
				.putExtra(WallViewActivity.KEY_WALL_SIDE, WallSideSelection.First.getValue());
		// The fields are reassigned on every open, including the reopen in the door test.
		controller = Robolectric.buildActivity(WallViewActivity.class, intent).setup();
		activity = controller.get();
		drawView = (WallDrawView) activity.findViewById(R.id.wall_draw_view);
		// Draws once into a bitmap the size of the view before any touch. touch reads
		// getScaleFactor and getTranslation from this view.
		drawView.draw(new Canvas(Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	/** The wall as the plan file on disk holds it, read by a fresh project manager. */
	private WallModel reloadWall() {
		IProjectManager fresh = ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication());
		return fresh.getProjectById(project.getIdentifier(), 1f).getPlanById(plan.getIdentifier()).getWallById(wall.getIdentifier());
	}

	@After
	public void tearDown() {
		if (meter != null) {
			((FloorPlanApp) RuntimeEnvironment.getApplication()).getBTDeviceManager().disconnect();
			meter.close();
		}
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	private void chooseTool(int module, int tool) {
		// Clicks the module and idles so that its tool can be clicked, then clicks the tool and
		// idles again.
		activity.findViewById(module).performClick();
		idle();
		activity.findViewById(tool).performClick();
		idle();
	}

	/** Touches the draw view at a point of the wall side (mm from its left end and from its top). */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// x and y become value * scaleFactor + translation width or height. For example, 2000 mm
		// at scale 0.2 with translation 100 gives pixel 500.
		MotionEvent e = MotionEvent.obtain(now, now, action,
				x * drawView.getScaleFactor() + (float) drawView.getTranslation().getWidth(),
				y * drawView.getScaleFactor() + (float) drawView.getTranslation().getHeight(), 0);
		drawView.dispatchTouchEvent(e);
		// Recycled after dispatch, since the event is not used again.
		e.recycle();
	}

	private void tap(CGPoint p) {
		tap(p.x, p.y);
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// One move at the halfway point and one at the end, then up, with idle only after the
		// whole gesture.
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	private MenuPopover visibleObjectPopover() {
		// Returns the first visible popover in the wall popup layer, or null when none is visible.
		for (MenuPopover p : all(activity.findViewById(R.id.wall_popup_layer), MenuPopover.class)) {
			if (p.isVisible()) return p;
		}
		return null;
	}
}
