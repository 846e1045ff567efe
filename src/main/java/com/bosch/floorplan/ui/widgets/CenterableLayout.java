/*
 * A LinearLayout that fulfils CenterableWidget by holding a current and a default center point.
 * Each point is a single final CGPoint created with the layout. Setters copy coordinates into that
 * point, and getters return the same instance, so a caller that changes a returned point changes
 * the layout's state directly.
 */
package com.bosch.floorplan.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bosch.floorplan.model.CGPoint;

public class CenterableLayout extends LinearLayout implements CenterableWidget {

	public CenterableLayout(Context context) {
		super(context);
	}

	public CenterableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Both centers start as fresh points and are only ever overwritten, never replaced.
	 */
	private final CGPoint defaultCenter = new CGPoint();

	private final CGPoint center = new CGPoint();

	/**
	 * @return the center
	 */
	public CGPoint getCenter() {
		return center;
	}

	/**
	 * @return the defaultCenter
	 */
	public CGPoint getDefaultCenter() {
		return defaultCenter;
	}

	/**
	 * @param center
	 *            the center to set
	 */
	public void setCenter(CGPoint center) {
		setCenter(center.x, center.y);
	}

	public void setCenter(float centerX, float centerY) {
		this.center.set(centerX, centerY);
	}

	/**
	 * @param defaultCenter
	 *            the defaultCenter to set
	 */
	public void setDefaultCenter(CGPoint defaultCenter) {
		setDefaultCenter(defaultCenter.x, defaultCenter.y);
	}


	public void setDefaultCenter(float defaultCenterX, float defaultCenterY) {
		this.defaultCenter.set(defaultCenterX, defaultCenterY);
	}

	@Override
	public View view() {
		return this;
	}

}
