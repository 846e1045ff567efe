/*
 * Keeps the projects in memory and mirrors each one to a folder under the app's projects
 * directory: project.json and images/project.jpg sit beside plans/<plan id>/plan.json and
 * plans/<plan id>/images/thumb.png. The constructor scans that directory once and reads each
 * project file, while plans are read only when getProjectById or loadProjectPlans asks for them.
 * Saves write JSON and clear the modified flag only when the write succeeds. Deletes mark the
 * models deleted, remove their folders and drop them from memory. After a create, a delete or a
 * save, the one registered listener, if there is one, is notified.
 */
package com.bosch.floorplan.project.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.project.OnProjectListChangedListener;
import com.bosch.floorplan.ui.utils.BitmapUtils;
import com.bosch.floorplan.ui.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectManagerImpl implements IProjectManager {

    public static final String FILE_NAME_PLAN = "plan.json";

    public static final String FILE_NAME_PROJECT = "project.json";

    public static final String FOLDER_NAME_IMAGES = "images";

    public static final String FOLDER_NAME_PLANS = "plans";

    public static final String FOLDER_NAME_PROJECTS = "projects";

    public static final String IMAGE_NAME_PROJECT = "project.jpg";

    public static final String IMAGE_NAME_THUMB = "thumb.png";

    private OnProjectListChangedListener onProjectListChangedListener;

    public static IProjectManager newInstance(Context context) {
        return new ProjectManagerImpl(context);
    }

    /**
     * Construction does file I/O: after storing the context and an empty list, it loads every
     * project file from disk.
     */
    protected ProjectManagerImpl(Context context) {
        this.context = context;
        projects = new ArrayList<>();

        // The plan grid item size in pixels is also the edge length used for plan thumbnails.
        thumbImageSize = context.getResources().getDimensionPixelSize(R.dimen.plan_grid_item_size);

        // Runs last because it needs the context and the list assigned above.
        init();
    }

    @Override
    public ProjectModel createProjectWithName(String projectName) {
        ProjectModel project = ProjectModel.newInstance(projectName);
        // Inserted at index 0 so the new project heads the list; nothing is written to disk here.
        projects.add(0, project);
        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
        return project;
    }

    @Override
    public boolean deletePlan(ProjectModel project, PlanModel plan) {
        // The plan folder is removed only on the first call for a plan, and a plan already marked
        // deleted is only taken out of the project's list. The method returns false when the
        // project did not hold the plan, even if its folder was just deleted, and in that case the
        // listener is not called.
        boolean deleted = true;
        if (!plan.isDeleted()) {
            plan.setDeleted(true);
            File folder = getProjectFolder(project);
            File planFolder = new File(folder, FOLDER_NAME_PLANS + "/" + plan.getIdentifier());
            FileUtils.deleteFolder(planFolder);
        }
        if (project.removePlan(plan)) {
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
        } else {
            deleted = false;
        }

        return deleted;
    }

    @Override
    public boolean deleteProject(ProjectModel project) {
        // Marking the plans deleted as well makes later savePlan calls skip them. The method
        // returns false and skips the listener when the project was not in the list.
        boolean deleted = true;
        if (!project.isDeleted()) {
            project.setDeleted(true);
            for (PlanModel plan : project.getPlans()) {
                plan.setDeleted(true);
            }
            File folder = getProjectFolder(project);
            // Removes the whole project folder, plans and images included.
            FileUtils.deleteFolder(folder);
        }
        if (projects.remove(project)) {
            if (onProjectListChangedListener != null) {
                onProjectListChangedListener.onProjectListChanged();
            }
        } else {
            deleted = false;
        }

        return deleted;
    }

    @Override
    public String getNewProjectName() {
        return context.getString(R.string.new_project);
    }

    @Override
    public ProjectModel getProjectById(String identifier, float screenScale) {
        ProjectModel project = null;

        // Linear search that returns null when no identifier matches; TextUtils.equals also treats
        // two nulls as equal.
        for (ProjectModel p : projects) {
            if (!TextUtils.equals(p.getIdentifier(), identifier)) {
                continue;
            }

            // plans are loaded lazily on first access
            if (!p.hasPlans()) {
                loadProjectPlans(p, screenScale);
            }
            project = p;

            break;
        }

        return project;
    }

    @Override
    public List<ProjectModel> getProjects() {
        // Returns the live list rather than a copy, so callers see every later change.
        return projects;
    }

    @Override
    public void loadProjectPlans(ProjectModel project, float screenScale) {
        if (project != null) {
            File folder = getProjectFolder(project);
            File plansFolder = new File(folder, FOLDER_NAME_PLANS);
            // Replaces the plan list with the plans read for the project's stored identifiers; a
            // null project is ignored.
            project.setPlans(plansFromFolder(plansFolder, project.getPlanIdentifiers(), screenScale));
        }
    }

    @Override
    public void savePlan(ProjectModel project, PlanModel plan) {
        if (project == null || plan == null) {
            return;
        }

        // Only a modified, undeleted plan that the project still holds is written.
        if (!plan.isModified() || plan.isDeleted() || !project.getPlans().contains(plan)) {
            return;
        }

        File projectFolder = getProjectFolder(project);
        // a newer plan makes the project newer too, so the project is saved as well
        if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
            project.setModifiedDate(plan.getModifiedDate());
            // The project is saved through the app-wide manager rather than this instance; if that
            // returns null, the project is not saved here.
            IProjectManager projectMgr = FloorPlanApp.getProjectManager(FloorPlanApp.getActivity());
            if (projectMgr != null) {
                projectMgr.saveProject(project);
            }
        }

        // The thumbnail is regenerated at thumbImageSize before writing, so the fresh bitmap is
        // the one stored.
        plan.setThumbImage(plan.createThumbImage(thumbImageSize));
        savePlan(plan, projectFolder);

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void saveProject(ProjectModel project) {
        // Unchanged or deleted projects are skipped, and no listener call is made for them.
        if (!project.isModified() || project.isDeleted()) {
            return;
        }

        File projectDir = getProjectFolder(project);
        File projectFile = new File(projectDir, FILE_NAME_PROJECT);

        // Gives a project created in memory an images folder, which setProjectImage reads.
        project.setImagesFolder(new File(projectDir, FOLDER_NAME_IMAGES));

        // Raises the project date to its newest plan's date before serialising. For example, a
        // project dated before a plan's last edit takes that plan's date into project.json.
        for (PlanModel plan : project.getPlans()) {
            if (project.getModifiedDate().compareTo(plan.getModifiedDate()) < 0) {
                project.setModifiedDate(plan.getModifiedDate());
            }
        }

        // Plans are written only after project.json is written. If that write fails, the project
        // stays modified and no plan is written, though the listener still fires.
        if (FileUtils.jsonToFile(project.toJSON(), projectFile)) {
            for (PlanModel plan : project.getPlans()) {
                savePlan(plan, projectDir);
            }
            project.setModified(false);
        }

        if (onProjectListChangedListener != null) {
            onProjectListChangedListener.onProjectListChanged();
        }
    }

    @Override
    public void setOnProjectListChangedListener(OnProjectListChangedListener listener) {
        // Holds a single listener, so each call replaces the previous one.
        onProjectListChangedListener = listener;
    }

    @Override
    public void setProjectImage(ProjectModel project, File imageFile) {
        if (project == null || imageFile == null || !imageFile.exists()) {
            return;
        }

        File imgDir = project.getImagesFolder();
        imgDir.mkdirs();

        File destImageFile = new File(project.getImagesFolder(), IMAGE_NAME_PROJECT);
        // Old image files are removed first so the rename has a free target.
        BitmapUtils.deleteImageFiles(destImageFile);

        // renameTo moves the source file instead of copying it, and the project's image reference
        // changes only if the move succeeds.
        if (imageFile.renameTo(destImageFile)) {
            project.setImageFile(destImageFile);
        }
    }

    private File getPlanFolder(ProjectModel project, PlanModel plan) {
        File projectFolder = getProjectFolder(project);
        File plansFolder = new File(projectFolder, FOLDER_NAME_PLANS);
        return new File(plansFolder, plan.getIdentifier());
    }

    private void init() {
        // Reads project.json from each subfolder of the projects directory. Order follows
        // listFiles, which does not sort, and a null result leaves the list empty.
        File projectsFolder = FileUtils.getDir(context, FOLDER_NAME_PROJECTS);
        File projectFolders[] = projectsFolder.listFiles(FileUtils.getDirFilter());
        if (projectFolders != null) {
            for (File folder : projectFolders) {
                File projectFile = new File(folder, FILE_NAME_PROJECT);
                // A folder whose project file does not parse is left out.
                ProjectModel project = projectFromFile(projectFile);
                if (project != null) {
                    projects.add(project);
                }
            }
        }
    }

    private PlanModel planFromFile(File file, float screenScale) {
        File imageDir = new File(file.getParent(), FOLDER_NAME_IMAGES);
        PlanModel plan = PlanModel.fromJSON(FileUtils.jsonObjectFromFile(file), screenScale, imageDir);
        if (plan != null) {
            // thumb.png is looked up in the folder the parsed plan reports as its images folder.
            File thumbImageFile = new File(plan.getImagesFolder(), IMAGE_NAME_THUMB);
            Bitmap thumbImage = BitmapUtils.loadImageAsBitmap(thumbImageFile);
            plan.setThumbImage(thumbImage);
        }

        return plan;
    }

    /**
     * Plans are built in identifier order: with identifiers a and b, plans/a/plan.json is read
     * before plans/b/plan.json. Plans that fail to parse are dropped, and a null identifier list
     * gives an empty list.
     */
    private List<PlanModel> plansFromFolder(File plansFolder, List<String> planIdentifiers, float screenScale) {
        List<PlanModel> plans = new ArrayList<>();

        if (planIdentifiers != null) {
            for (String identifier : planIdentifiers) {
                File folder = new File(plansFolder, identifier);
                File file = new File(folder, FILE_NAME_PLAN);
                PlanModel plan = planFromFile(file, screenScale);

                if (plan != null) {
                    plans.add(plan);
                }
            }
        }

        return plans;
    }

    private ProjectModel projectFromFile(File file) {
        // Returns null when the JSON does not parse; otherwise the project is given its images
        // folder, and project.jpg is attached only if it exists.
        ProjectModel project = ProjectModel.fromJSON(FileUtils.jsonObjectFromFile(file));
        if (project != null) {
            File imgDir = new File(file.getParent(), FOLDER_NAME_IMAGES);
            project.setImagesFolder(imgDir);

            File imageFile = new File(project.getImagesFolder(), IMAGE_NAME_PROJECT);
            if (imageFile.exists()) {
                project.setImageFile(imageFile);
            }
        }

        return project;
    }

    private void savePlan(PlanModel plan, File projectFolder) {
        // Guards again because saveProject calls this for every plan, modified or not.
        if (plan == null || !plan.isModified() || plan.isDeleted()) {
            return;
        }

        File planFolder = new File(projectFolder, FOLDER_NAME_PLANS + "/" + plan.getIdentifier());
        // The plan folder is created before writing so that jsonToFile has a parent directory.
        planFolder.mkdirs();
        File planFile = new File(planFolder, FILE_NAME_PLAN);

        if (FileUtils.jsonToFile(plan.toJSON(), planFile)) {
            plan.setModified(false);

            // Set on every save, as saveProject does, so a plan created in memory keeps its note
            // and draft images in its own folder.
            File imageDir = new File(planFolder, FOLDER_NAME_IMAGES);
            plan.setImagesFolder(imageDir);
            imageDir.mkdirs();
            Bitmap thumbImage = plan.getThumbImage();
            if (thumbImage != null) {
                File thumbImageFile = new File(imageDir, IMAGE_NAME_THUMB);
                BitmapUtils.saveBitmapAsImage(thumbImageFile, thumbImage);
            }
        } else {
            // Forcing the flag back on means the next save tries this plan again.
            plan.setModified(true);
        }
    }

    /**
     * Creates the folder as a side effect of every call, including the calls made from deletePlan
     * and loadProjectPlans.
     */
    protected File getProjectFolder(ProjectModel project) {
        File folder = FileUtils.getDir(context, FOLDER_NAME_PROJECTS + "/" + project.getIdentifier());
        folder.mkdirs();

        return folder;
    }

    /**
     * Used to read resources and to resolve app storage directories.
     */
    private final Context context;

    /**
     * Order is listFiles order at startup, with projects created later inserted at the front.
     */
    private final ArrayList<ProjectModel> projects;

    /**
     * Edge length in pixels for generated plan thumbnails.
     */
    private final int thumbImageSize;

}
