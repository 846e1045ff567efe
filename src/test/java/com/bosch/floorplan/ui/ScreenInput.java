package com.bosch.floorplan.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.popover.MenuPopover;
import com.bosch.floorplan.ui.popover.MenuValueView;
import com.bosch.floorplan.ui.widgets.NumericKeyboard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the screens in tests the way a user's taps and keys do, and finds the views shown. */
public final class ScreenInput {

	private ScreenInput() {
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the menu row of a popover page. */
	public static void showPage(MenuPopover popover, int row) {
		((ViewGroup) popover.findViewById(R.id.menuItemList)).getChildAt(row).performClick();
		idle();
	}

	/** Taps a value field, types the keys on the popover's keyboard and presses Enter. */
	public static void enter(MenuValueView view, int field, String keys) {
		view.getValueFields().get(field).findViewById(R.id.boxView).performClick();
		idle();
		type(find(view, NumericKeyboard.class), keys);
	}

	/** Presses the keyboard's keys for the digits and dots, then Enter. */
	public static void type(NumericKeyboard keyboard, String keys) {
		for (char c : (keys + "\n").toCharArray()) {
			NumericKeyboard.NumAction key = c == '\n' ? NumericKeyboard.NumAction.Enter
					: c == '.' ? NumericKeyboard.NumAction.Dot : NumericKeyboard.NumAction.valueOf("Num_" + c);
			for (int i = 0; i < keyboard.getChildCount(); i++) {
				if (keyboard.getChildAt(i).getTag() == key) keyboard.getChildAt(i).performClick();
			}
		}
		idle();
	}

	/** The first view of the type below root (root included); fails when there is none. */
	public static <T extends View> T find(View root, Class<T> type) {
		List<T> found = all(root, type);
		assertTrue(type.getSimpleName() + " not shown", !found.isEmpty());
		return found.get(0);
	}

	/** All views of the type below root (root included), depth first. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Runs the main looper until the condition holds, for at most five seconds of real time. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
		idle();
	}
}
