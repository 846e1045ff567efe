/*
 * Receives PDF pages for a project or a plan; in the implementations shown, close finishes the
 * file that getPdfFile then returns.
 */
package com.bosch.floorplan.ui.pdf;

import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.settings.ExportSettings;

import java.io.File;

public interface IPdfRenderer {
	
	void close();
	
	File getPdfFile();
	
	boolean addProjectPage(ProjectModel model);
	
	boolean addPlanPage(PlanModel model, ExportSettings settings, float pixelToFeet);
}
