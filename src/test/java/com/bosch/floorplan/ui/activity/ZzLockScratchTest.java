package com.bosch.floorplan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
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
import com.bosch.floorplan.ui.popover.MenuValueView;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J15-J20, J22, J23: the plan editor, opened from the main screen's plan grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowLayerRenderNode.class)
public class ZzLockScratchTest {

	private IProjectManager mgr;
	private ProjectModel project;
	private PlanModel plan;
	private MainActivity main;
	private ActivityController<PlanActivity> controller;
	private PlanActivity activity;
	private PlanDrawView drawView;
	/** The plan point (mm) a little inside the visible top left corner; the touches are relative to it. */
	private float ox, oy;
	private StandInLaserMeter meter;

	/** A saved project; its plan is made by the main screen's "new plan" cell. */
	@Before
	public void setUp() {
		mgr = ((FloorPlanApp) RuntimeEnvironment.getApplication()).getProjectManager();
		project = mgr.createProjectWithName("House");
		project.setModified(true);
		mgr.saveProject(project);
	}

	@After
	public void tearDown() {
		if (meter != null) {
			FloorPlanApp.getBTDeviceManager(activity).disconnect();
			meter.close();
		}
	}

	@Test
	public void scratch() {
		open();
		chooseTool(R.id.menu_create, R.id.menu_create_line);
		drag(2000, 2000, 4000, 2000);
		drag(4000, 2000, 4000, 5000);
		WallModel first = plan.getAllWalls().get(0);
		WallModel second = plan.getAllWalls().get(1);
		activity.findViewById(R.id.menu_select).performClick();
		tap(3000, 2000);
		MenuPopover popover = visibleMenuPopover();
		showPage(popover, 1);
		dump("before", first, second);
		enter(find(popover, MenuLengthView.class), 0, "400");
		dump("after400", first, second);
		System.out.println("lock1 first " + first.isMeasureLock1());
		find(popover, MenuLengthView.class).getValueFields().get(0).getLockButton().performClick();
		System.out.println("after unlock first " + first.isMeasureLock1());
		find(popover, MenuLengthView.class).getValueFields().get(0).getLockButton().performClick();
		System.out.println("after relock first " + first.isMeasureLock1() + " m=" + first.getMeasureLength1());
		dump("afterrelock", first, second);
		tap(second.getCenterPoint());
		popover = visibleMenuPopover();
		showPage(popover, 1);
		dump("sel second", first, second);
		find(popover, MenuLengthView.class).getValueFields().get(0).getLockButton().performClick();
		System.out.println("second lock1 " + second.isMeasureLock1() + " m=" + second.getMeasureLength1() + " first lock " + first.isMeasureLock1());
		dump("after lock second", first, second);
		enter(find(popover, MenuLengthView.class), 0, "250");
		System.out.println("second 250 lock1 " + second.isMeasureLock1() + " m=" + second.getMeasureLength1() + " first lock " + first.isMeasureLock1());
		dump("after 250", first, second);
	}

	static String bounds(android.graphics.Path p) { android.graphics.RectF r = new android.graphics.RectF(); p.computeBounds(r, true); return r.toString(); }
	static boolean DRAW = true;
	private void dump(String tag, WallModel... walls) {
		if (DRAW) drawView.draw(new Canvas(Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888)));
		for (WallModel w : walls) {
			try { java.lang.reflect.Field pf = WallModel.class.getDeclaredField("fillPath"); pf.setAccessible(true); android.graphics.Path own = (android.graphics.Path) pf.get(w); System.out.println("  own empty " + own.isEmpty() + " bounds " + bounds(own)); } catch (Exception ex) { throw new RuntimeException(ex); }
			android.graphics.Path fp = new android.graphics.Path(); w.drawWallFillPath(fp, null); System.out.println("  valid " + w.isValid() + " sp " + w.getStartPoint().getPosition() + " ep " + w.getEndPoint().getPosition() + " fp empty " + fp.isEmpty() + " ps1=" + w.getPs1() + " pe1=" + w.getPe1()+ " sa=" + w.getStartArc() + " ea=" + w.getEndArc());
			System.out.println(tag + " " + w.getIdentifier().substring(0, 4) + " c=" + w.getWallLength() + " s1=" + w.getWallSideLength(com.bosch.floorplan.enums.WallSideSelection.First) + " s2=" + w.getWallSideLength(com.bosch.floorplan.enums.WallSideSelection.Second) + " m1=" + w.getMeasureLength1() + " L1=" + w.isMeasureLock1() + " t=" + w.getWallThickness() + " " + w.getStartPosition() + "-" + w.getEndPosition());
		}
	}

	// ---------------------------------------------------------------------------------------------

	/** Opens the plan as the main screen does: the first time through its "new plan" cell. */
	private void open() {
		Intent intent;
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			AbsListView grid = main.findViewById(R.id.grid_view_plans);
			layout(grid);
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			intent = shadowOf(main).getNextStartedActivity();
			plan = project.getPlanById(intent.getStringExtra("com.bosch.floorplan.ui.activity.KEY_PLAN_ID"));
		} else {
			main.showPlan(project, plan, false, null);
			intent = shadowOf(main).getNextStartedActivity();
		}
		controller = Robolectric.buildActivity(PlanActivity.class, intent).setup();
		activity = controller.get();
		drawView = activity.findViewById(R.id.plan_draw_view);
		drawView.draw(new Canvas(Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
		ox = (float) Math.ceil(-drawView.getTranslationDx() / drawView.getPlanScale() / 1000) * 1000;
		oy = (float) Math.ceil(-drawView.getTranslationDy() / drawView.getPlanScale() / 1000) * 1000;
	}

	private void leave() {
		activity.findViewById(R.id.text_nav_menu).performClick();
		controller.pause().stop().destroy();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void layout(View view) {
		idle();
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 1000);
	}

	private void chooseTool(int module, int tool) {
		activity.findViewById(module).performClick();
		idle();
		activity.findViewById(tool).performClick();
		idle();
	}

	private CGPoint point(float x, float y) {
		return new CGPoint(ox + x, oy + y);
	}

	/** Touches the plan view at a plan point (mm from the point at ox, oy). */
	private void touch(int action, float x, float y) {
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

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	private static int tileColor(View tile) {
		return ((GradientDrawable) ((LayerDrawable) tile.getBackground()).findDrawableByLayerId(R.id.color)).getColor().getDefaultColor();
	}

	/** Touches the plan view at a screen point. */
	private void screenTouch(int action, float x, float y) {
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
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
		for (int step = 0; step < actions.length; step++) {
			float half = (from + (to - from) * Math.max(0, Math.min(1, (step - 1) / 4f))) / 2;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = cx + (i == 0 ? -half : half);
				coords[i].y = cy;
			}
			int count = step == 0 || step == actions.length - 1 ? 1 : 2;
			MotionEvent e = MotionEvent.obtain(down, down + step * 20, actions[step], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			drawView.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}

	private MenuPopover visibleMenuPopover() {
		for (MenuPopover p : all(activity.findViewById(R.id.plan_popup_layer), MenuPopover.class)) {
			if (p.isVisible()) return p;
		}
		return null;
	}

	/** Taps the menu row of a popover page. */
	private static void showPage(MenuPopover popover, int row) {
		((ViewGroup) popover.findViewById(R.id.menuItemList)).getChildAt(row).performClick();
		idle();
	}

	/** Taps a value field, types the keys on the popover's keyboard and presses Enter. */
	private static void enter(MenuValueView view, int field, String keys) {
		view.getValueFields().get(field).findViewById(R.id.boxView).performClick();
		idle();
		type(find(view, NumericKeyboard.class), keys);
	}

	private static void type(NumericKeyboard keyboard, String keys) {
		for (char c : (keys + "\n").toCharArray()) {
			NumericKeyboard.NumAction key = c == '\n' ? NumericKeyboard.NumAction.Enter
					: c == '.' ? NumericKeyboard.NumAction.Dot : NumericKeyboard.NumAction.valueOf("Num_" + c);
			for (int i = 0; i < keyboard.getChildCount(); i++) {
				if (keyboard.getChildAt(i).getTag() == key) keyboard.getChildAt(i).performClick();
			}
		}
		idle();
	}

	private static <T extends View> T find(View root, Class<T> type) {
		List<T> found = all(root, type);
		assertTrue(type.getSimpleName() + " not shown", !found.isEmpty());
		return found.get(0);
	}

	private static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
