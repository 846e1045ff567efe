package com.bosch.floorplan.ui.utils;

import android.view.View;

/**
 * Shows or hides a view with a short animation. A view being
 * hidden takes its new visibility when the animation ends and is left fully opaque and in place,
 * so a later plain setVisibility(View.VISIBLE) shows it normally.
 */
public class Animations {

	private static final long DURATION = 200;

	public static void fadeView(final View view, final int visibility) {
		view.animate().cancel();
		if (visibility == View.VISIBLE) {
			if (view.getVisibility() != View.VISIBLE) {
				view.setAlpha(0f);
				view.setVisibility(View.VISIBLE);
			}
			view.animate().alpha(1f).setDuration(DURATION);
		} else {
			view.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(visibility);
					view.setAlpha(1f);
				}
			});
		}
	}

	/**
	 * Slides the view in from below its bottom edge, or out past it.
	 */
	public static void slideView(final View view, final int visibility) {
		view.animate().cancel();
		final float distance = view.getHeight();
		if (visibility == View.VISIBLE) {
			if (view.getVisibility() != View.VISIBLE) {
				view.setTranslationY(distance);
				view.setVisibility(View.VISIBLE);
			}
			view.animate().translationY(0f).setDuration(DURATION);
		} else {
			view.animate().translationY(distance).setDuration(DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(visibility);
					view.setTranslationY(0f);
				}
			});
		}
	}
}
