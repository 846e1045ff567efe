/*
 * Callback that receives the id of each newly active tool.
 */
package com.bosch.floorplan.ui.utils;

public interface OnMenuSelectedListener {
	void onMenuSelected(int id);
}
