/*
 * Declares operations to create, look up, load, save and delete projects and their plans, with one
 * listener slot for list changes. Plan loading takes a screen scale, and a project's plans are
 * loaded separately from the project itself.
 */
package com.bosch.floorplan.project;

import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;

import java.io.File;
import java.util.List;

public interface IProjectManager {

    ProjectModel createProjectWithName(String name);

    boolean deletePlan(ProjectModel project, PlanModel plan);

    boolean deleteProject(ProjectModel project);

    String getNewProjectName();

    ProjectModel getProjectById(String projectId, float screenScale);

    List<ProjectModel> getProjects();

    void loadProjectPlans(ProjectModel project, float screenScale);

    void savePlan(ProjectModel project, PlanModel plan);

    void saveProject(ProjectModel project);

    void setOnProjectListChangedListener(OnProjectListChangedListener listener);

    void setProjectImage(ProjectModel project, File imageFile);

}
