/*
 * Callback with no arguments, invoked when the project list changes.
 */
package com.bosch.floorplan.project;

public interface OnProjectListChangedListener {
    void onProjectListChanged();
}
