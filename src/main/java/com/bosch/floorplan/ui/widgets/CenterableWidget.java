/*
 * Contract for a widget that stores a current and a default center point and exposes itself as a
 * View.
 */
package com.bosch.floorplan.ui.widgets;

import android.view.View;

import com.bosch.floorplan.model.CGPoint;

public interface CenterableWidget {

	CGPoint getCenter();

	CGPoint getDefaultCenter();

	void setCenter(float x, float y);

	void setCenter(CGPoint defaultCenterPoint);

	void setDefaultCenter(float x, float y);

	void setDefaultCenter(CGPoint defaultCenterPoint);

	View view();
}
