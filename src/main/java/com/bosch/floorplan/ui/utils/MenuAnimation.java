/*
 * Animates a slide-out menu frame in two phases: showing first widens the outer frame from zero to
 * full width, then grows the inner frame from 50 pixels to full height, and hiding runs the same
 * steps in reverse. Callers use show, hide or toggle, which all go through animate to size the
 * frame and center it on the caller view before the framework drives applyTransformation. The
 * instance is its own listener, so it can reveal both frames before a show starts and conceal them
 * after a hide ends.
 */
package com.bosch.floorplan.ui.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.bosch.floorplan.R;

public class MenuAnimation 
	extends Animation 
	implements Animation.AnimationListener {
	
	ViewGroup outerFrame, innerFrame;
	
	int fromHeight, toHeight;
	int diff;
	
	private int fromWidth, toWidth, center, viewWidth, viewHeight, diffHeight, diffWidth;
	private boolean show;
	
	public static final long ANIM_FAST 	= 50;
	public static final long ANIM_SLOW	= 500;
	
	/**
	 * Expects the menu to contain a child with id inner_frame, whose height is the part animated
	 * vertically.
	 */
	public MenuAnimation(ViewGroup _menu) {
		outerFrame = _menu;
		innerFrame = (ViewGroup)_menu.findViewById(R.id.inner_frame);
		viewHeight = 0;
		
		setAnimationListener(this);
	}
	
	/**
	 * Hiding defaults to the 50 ms duration, while show and toggle use 500 ms.
	 */
	public void hide(View caller) {
		hide(caller, ANIM_FAST);
	}
	
	public void hide(View caller, long msecs) {
		animate(caller, false, msecs);
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Frames are made invisible only once a hide finishes, so the collapse stays visible while
		// it runs.
		if (!show) {
			outerFrame.setVisibility(ViewGroup.INVISIBLE);
			innerFrame.setVisibility(ViewGroup.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Frames become visible before the first step of a show.
		if (show) {
			outerFrame.setVisibility(ViewGroup.VISIBLE);
			innerFrame.setVisibility(ViewGroup.VISIBLE);
		}
	}

	public void show(View caller) {
		animate(caller, true, ANIM_SLOW);
	}
	
	public void toggle(View caller) {
		animate(caller, !show, ANIM_SLOW);
	}
	
	@Override
	public boolean willChangeBounds() {
		return true;
	}
	
	private void animate(View caller, boolean show, long duration) {
		// Returns without effect when the caller is null or not on screen, when either frame is
		// missing, or when the menu is already in the requested state; because show starts false,
		// hiding a menu that was never shown does nothing.
		if (caller == null || !caller.isShown() || outerFrame == null || innerFrame == null) return;
		
		if (this.show == show) return;
		
		reset();
		
		// The full size is measured once and cached; a measured height of 0 leaves the cache
		// empty, so measuring is retried on the next call.
		if (viewHeight == 0) {
			viewHeight = outerFrame.getMeasuredHeight();
			viewWidth = outerFrame.getMeasuredWidth();
		}
		
		this.show = show;
		
		// collapsed menus keep a minimum height of 50
		fromHeight = (show)
				? 50
				: viewHeight;
		toHeight = (show)
				? viewHeight
				: 50;
		fromWidth = (show)
				? 0
				: viewWidth;
		toWidth = (show)
				? viewWidth
				: 0;
		
		diffHeight = toHeight - fromHeight;
		diffWidth = toWidth - fromWidth;
		diff = diffHeight + diffWidth;
		
		outerFrame.clearAnimation();
		
		// The outer frame gets its full height before centering, so the center is computed at
		// final size; the inner height and outer width then start at the values the transformation
		// grows from.
		setViewHeight(outerFrame, viewHeight);
		centerOuterFrame(caller);
		
		setViewHeight(innerFrame, fromHeight);
		setViewWidth(outerFrame, fromWidth);

		setDuration(duration);
		
		outerFrame.startAnimation(this);
	}

	/**
	 * Takes the caller's vertical center as its parent's top plus its own top plus half its
	 * height, and adds the gap to the frame's center to bottomMargin. For example, frame top 100
	 * and height 200 give a center of 200, and a caller center of 150 adds 50. Requires
	 * RelativeLayout params on the outer frame, and skips the shift when the height or the center
	 * is not positive.
	 */
	private void centerOuterFrame(View caller) {
		if (caller == null)
			return;
		int offset = caller.getTop(),
				calCenter = 0;
		
		center = ((View)caller.getParent()).getTop() + offset + (caller.getHeight() / 2);

		int oh = outerFrame.getHeight();

		if (oh > 0 && center > 0) {
			RelativeLayout.LayoutParams pr = (RelativeLayout.LayoutParams)outerFrame.getLayoutParams();
			calCenter = outerFrame.getTop() + oh / 2;
			pr.bottomMargin += (calCenter - center);
			outerFrame.requestLayout();
		}
	}
	
	private void setViewHeight(View view, int height) {
		if (view != null) {
			view.getLayoutParams().height = height;
			view.requestLayout();
		}
	}
	
	private void setViewWidth(View view, int width) {
		if (view != null) {
			view.getLayoutParams().width = width;
			view.requestLayout();
		}
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// One value walks the summed width and height change, so one phase follows the other.
		// Showing a 200 by 300 menu gives diffWidth 200, diffHeight 250 and diff 450: values up to
		// 200 widen the outer frame, and beyond that the inner frame grows from 50 to 300. Hiding
		// uses negative diffs and shrinks the height while value stays above diffHeight, then the
		// width.
		int value = (int)(diff * interpolatedTime);
		
		if (show) { //show
			if (value > diffWidth) {
				setViewHeight(innerFrame, fromHeight + value - diffWidth);
				
				if (0 < toWidth)
					setViewWidth(outerFrame, toWidth);
			} else {
				setViewWidth(outerFrame, fromWidth + value);
			}
		} else { //hide
			if (value > diffHeight) {
				setViewHeight(innerFrame, fromHeight + value);
			} else {
				setViewWidth(outerFrame, fromWidth + value - diffHeight);
			}
		}
	}
}
