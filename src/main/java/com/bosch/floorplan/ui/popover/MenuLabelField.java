/*
 * TextView that takes part in CenterableWidget placement by storing a default centre and a current
 * centre as two CGPoint objects owned by the view. The getters return those same objects, so a
 * caller that changes them changes this view's state.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.ui.widgets.CenterableWidget;

public class MenuLabelField extends TextView implements CenterableWidget {
	private final CGPoint defaultCenter = new CGPoint();
	private final CGPoint center = new CGPoint();

	public MenuLabelField(Context context) {
		super(context);
	}
	
	public MenuLabelField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuLabelField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setDefaultCenter(CGPoint center) {
		setDefaultCenter(center.x, center.y);
	}

	/**
	 * The coordinates are copied in, so later changes to the caller's point do not move this view.
	 */
	@Override
	public void setDefaultCenter(float x, float y) {
		this.defaultCenter.set(x, y);
	}

	@Override
	public CGPoint getDefaultCenter() {
		return defaultCenter;
	}

	@Override
	public void setCenter(CGPoint center) {
		setCenter(center.x, center.y);
	}

	@Override
	public void setCenter(float x, float y) {
		this.center.set(x, y);
	}

	@Override
	public CGPoint getCenter() {
		return center;
	}
	
	@Override
	public View view() {
		return this;
	}
}
