package com.bosch.floorplan.ui.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.NoteTodoModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.project.OnProjectListChangedListener;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.ui.adapter.PlanListAdapter;
import com.bosch.floorplan.ui.adapter.ProjectListAdapter;
import com.bosch.floorplan.ui.adapter.TodoAdapter;
import com.bosch.floorplan.ui.fragment.ConnectionDialogFragment;
import com.bosch.floorplan.ui.fragment.ExportDialogFragment;
import com.bosch.floorplan.ui.fragment.FaqFragmentDialog;
import com.bosch.floorplan.ui.fragment.ImprintFragmentDialog;
import com.bosch.floorplan.ui.fragment.PlanPreviewFragmentDialog;
import com.bosch.floorplan.ui.fragment.ProjectDetailsFragment;
import com.bosch.floorplan.ui.fragment.SettingsDialogFragment;
import com.bosch.floorplan.ui.pdf.IPdfExporter;
import com.bosch.floorplan.ui.pdf.IPdfRenderer;
import com.bosch.floorplan.ui.pdf.impl.PdfRendererFactory;
import com.bosch.floorplan.ui.popover.SortPopover;
import com.bosch.floorplan.ui.utils.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The main activity to list all customer and customer's projects.
 */
public class MainActivity extends AbstractBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        OnProjectListChangedListener,IPdfExporter {
    /**
     * Key to indicate create project, when onWindowFocusChanged getting called.
     */
    public final static String KEY_CREATE_PROJECT = "KEY_CREATE_PROJECT";

    /**
     * Key used for saving current project.
     */
    private static final String STATE_CURRENT_PROJECT = "CURRENT_PROJECT";

    /**
     * Key used for saving current scale.
     */
    private static final String STATE_SCREEN_SCALE = "SCREEN_SCALE";

    /**
     * TAG for logging.
     */
    private static final String TAG = "MainActivity";

    private Button btnNewProject;

    private TextView txtBtnSort;

    private TextView txtBtnDelete;

    private TodoAdapter todoAdapter;

    private ProjectListAdapter projectAdapter;

    private PlanListAdapter planAdapter;

    private ListView listViewProjects;

    private GridView gridViewPlans;

    private ListView todoList;

    private ProjectModel currentProject;

    /**
     * Plans of currentProject in sorted order, with a null first entry that the grid treats as the
     * tile for creating a plan; empty when no project is selected and null before the first
     * selection.
     */
    private ArrayList<PlanModel> sortedPlans;

    /**
     * Comes from the launching intent or the saved state; when true, one new project is created
     * after the window gains focus.
     */
    private boolean projectCreateFlag;

    /**
     * Created in onCreate and used by most handlers, so it must exist before any of them run.
     */
    ProjectDetailsFragment detailsFragment;

    /**
     * {@link IPdfExporter#exportPdf(ExportSettings)}
     */
    @Override
    public void exportPdf(ExportSettings exportSettings) {
        final IPdfRenderer pdfRenderer = PdfRendererFactory.createPdfRenderer(this);
        // The last argument makes the dialog indeterminate; it stays open until the worker posts
        // its result back.
        final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.exporting_to_pdf), true);
        final ExportSettings exportPlanSettings = exportSettings;
        // Rendering runs off the UI thread and reads currentProject and sortedPlans as they are
        // when it runs.
        new Thread(new Runnable() {
            public void run() {
                final boolean noError = renderPdf(pdfRenderer,exportPlanSettings);
                // Dismissing the dialog, starting the send intent and showing toasts must happen
                // on the UI thread, so the result is posted back; sending is tried only when
                // rendering succeeded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (noError) {
                            if (!sendPdf(pdfRenderer))
                                Toast.makeText(MainActivity.this, getString(R.string.failed_to_send_pdf), Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(MainActivity.this, getString(R.string.failed_to_create_pdf), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    public ProjectModel getCurrentProject() {
        return currentProject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        unwrapProperties();

        // initialize customer details
        detailsFragment = ProjectDetailsFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.customer_details_frame, detailsFragment).commit();

        setupActionBar();
        setActionBarMode(1);

        btnNewProject = (Button) findViewById(R.id.btn_new_project);
        btnNewProject.setOnClickListener(this);

        txtBtnSort = (TextView) findViewById(R.id.txt_btn_sort);
        txtBtnSort.setOnClickListener(this);
        txtBtnSort.setPaintFlags(txtBtnSort.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtBtnDelete = (TextView) findViewById(R.id.txt_btn_delete);
        txtBtnDelete.setOnClickListener(this);
        txtBtnDelete.setPaintFlags(txtBtnDelete.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        listViewProjects = (ListView) findViewById(R.id.list_projects);

        gridViewPlans = (GridView) findViewById(R.id.grid_view_plans);
        gridViewPlans.setOnItemClickListener(this);

        todoAdapter = new TodoAdapter(this,R.layout.list_item_todo_main);
        todoAdapter.setReadOnly(true);
        todoAdapter.setOnItemClickListener(this);
        todoList = (ListView) findViewById(R.id.todos_list);
        todoList.setAdapter(todoAdapter);

        // The project is reloaded by its saved identifier with the saved scale before the list is
        // rebuilt, so the rebuild can select it again.
        if (savedInstanceState != null) {
            float screenScale = savedInstanceState.getFloat(STATE_SCREEN_SCALE);
            projectCreateFlag = savedInstanceState.getBoolean(KEY_CREATE_PROJECT, false);
            String id = savedInstanceState.getString(STATE_CURRENT_PROJECT);
            if (!TextUtils.isEmpty(id)) {
                currentProject = FloorPlanApp.getProjectManager(this).getProjectById(id, screenScale);
            }
            setupProjectList(FloorPlanApp.getSettingsManager(this).getAppSettings().getProjectSortOrder());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        closeSoftKeyboard();
        // Rebuilt on every resume so that sort order and project changes made elsewhere show up;
        // currentProject stays selected if it is still listed.
        setupProjectList(FloorPlanApp.getSettingsManager(this).getAppSettings().getProjectSortOrder());
    }

    @Override
    protected ImageImporter getImageImporter(String planId, String noteId) {
        return null;
    }

    @Override
    public void onActionBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.icon_nav_info:
                onShowImprint();
                break;
            case R.id.btn_nav_share:
                onExportProject();
                break;
            case R.id.btn_nav_settings:
                onSettings();
                break;
            case R.id.btn_nav_faq:
                onShowFaq();
                break;
            case R.id.icon_nav_bluetooth:
                onShowBluetoothSettings();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_delete_plan:
                onDeletePlan((PlanModel) view.getTag());
                break;
            case R.id.icon_show_plan_preview:
                onShowPlanPreview((PlanModel) view.getTag());
                break;
            case R.id.btn_new_project:
                onNewProject();
                break;
            case R.id.txt_btn_sort:
                onSortProjects();
                break;
            case R.id.txt_btn_delete:
                onDeleteProject();
                break;
            case R.id.sort_by_name:
            case R.id.sort_by_created:
            case R.id.sort_by_modified:
                onSortBy(view.getId());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        int id = adapterView != null ? adapterView.getId() : 0;
        if (id == R.id.list_projects) {
            setCurrentProject(projectAdapter.getItem(position));
        } else if (id == R.id.grid_view_plans) {
            PlanModel plan = planAdapter.getItem(position);
            boolean created = false;
            // The null first entry of sortedPlans is the create tile, so clicking it adds a plan;
            // with no project createNewPlan returns null and nothing opens.
            if (plan == null) {
                plan = createNewPlan();
                created = true;
            }
            if (plan != null) {
                showPlan(currentProject, plan, created, null);
            }
        } else if (id == 0 && currentProject != null) {
            NoteTodoModel todo = todoAdapter.getItem(position);
            PlanModel plan = currentProject.getPlanById(todo.getPlanIdentifier());
            if (plan != null) {
                showPlan(currentProject, plan, false, todo);
            }
        }
    }

    @Override
    public void onProjectListChanged() {
        setupProjectList(FloorPlanApp.getSettingsManager(this).getAppSettings().getProjectSortOrder());
    }

    /**
     * {@link android.app.Activity#onSaveInstanceState(android.os.Bundle)}
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (currentProject != null) {
            // Only the identifier is stored; onCreate reloads the project from the project
            // manager.
            savedInstanceState.putString(STATE_CURRENT_PROJECT, currentProject.getIdentifier());
        }
        // The scale is saved because reloading the project in onCreate needs it.
        savedInstanceState.putFloat(STATE_SCREEN_SCALE, getDynamicScreenScale());
        savedInstanceState.putBoolean(KEY_CREATE_PROJECT, projectCreateFlag);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && projectCreateFlag) {
            // The flag is cleared before posting, so each set flag yields exactly one new project
            // even if focus changes again; creation runs 200 ms later on the main thread.
            projectCreateFlag = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onNewProject();
                }
            }, 200);
        }
    }

    /**
     * {@link IPdfExporter#renderPdf(IPdfRenderer, ExportSettings)}
     */
    @Override
    public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings exportSettings) {

        // The project page comes first, and each plan page is added only while all earlier pages
        // succeeded; null entries and plans without walls are skipped. Example: project page ok,
        // plan A ok, plan B fails, so every later plan is skipped and false is returned.
        boolean result = false;
        try {
            result = pdfRenderer.addProjectPage(currentProject);
            for (PlanModel plan : sortedPlans) {
                if (result && plan != null && plan.hasWalls()) {
                    result = pdfRenderer.addPlanPage(plan, exportSettings, getDynamicScreenScale());
                }
            }
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        }catch (NullPointerException oe) {
            Log.e(TAG, " NullPointerException ");
            oe.printStackTrace();
        } finally {
            // The renderer is closed in every case, including after one of the caught errors,
            // before the file is checked.
            pdfRenderer.close();
        }
        // A renderer that could not write its file whole gives no file after close.
        return result && pdfRenderer.getPdfFile() != null;
    }

    @Override
    public boolean sendPdf(IPdfRenderer pdfRenderer) {
        // Only a missing activity for the send intent makes this false; the project name becomes
        // the subject.
        boolean result = true;
        try {
            Uri fileUri = FileUtils.getFileURI(pdfRenderer.getPdfFile());

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the receiving app open the file behind the URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            emailIntent.setType("application/pdf");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces every flag set before, so on Android N and later only the read
                // grant remains.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(emailIntent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;

    }


    /**
     * Opens the plan in the plan activity.
     *  @param project
     *            The project this plan is associated to.
     * @param plan
     *            The plan object to show.
     * @param created
     *            If true, an empty plan was created before.
     * @param note
     *            A note to show only, if plan was opened from todo list.
     */
    public void showPlan(ProjectModel project, PlanModel plan, boolean created, NoteTodoModel note) {
        // Returns without opening anything unless the plan belongs to the project by identifier,
        // so a plan removed in the meantime is not shown.
        if (project == null || plan == null || project.getPlanById(plan.getIdentifier()) == null)
            return;

        Intent intent = new Intent(this, PlanActivity.class);

        // pass the current project to next activity
        intent.putExtra("com.bosch.floorplan.ui.activity.KEY_PROJECT_ID", project.getIdentifier());
        intent.putExtra("com.bosch.floorplan.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
        intent.putExtra("com.bosch.floorplan.ui.activity.KEY_PLAN_CREATED", created);

        if (note != null) {
            intent.putExtra("com.bosch.floorplan.ui.activity.KEY_NOTE_ID", note.getNoteIdentifier());
        }

        startActivity(intent);
        // Replaces the default activity transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private PlanModel createNewPlan() {
        PlanModel model = null;
        if (currentProject != null) {

            // create new plan object and insert into list of plans
            String planName = getString(R.string.new_plan);
            // The plan is marked modified and added to the project before the project is saved, so
            // the save includes it.
            model = PlanModel.newInstance(planName);
            model.setModified(true);

            currentProject.addPlan(model);

            // save the current project to file system, including the new added plan
            IProjectManager projectMgr = FloorPlanApp.getProjectManager(this);
            currentProject.setModified(true);
            projectMgr.saveProject(currentProject);
        }
        return model;
    }

    private void onDeletePlan(final PlanModel plan) {
        if (currentProject != null) {
            final IProjectManager projectMgr = FloorPlanApp.getProjectManager(this);
            // The plan name is filled into the confirmation text.
            String msg = getString(R.string.delete_plan, plan.getName());
            showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button deletes; currentProject is read when the button is
                    // pressed, not when the dialog was opened.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        projectMgr.deletePlan(currentProject, plan);
                    }
                }
            });
        }
    }

    private void onDeleteProject() {
        if (currentProject != null) {
            final IProjectManager projectMgr = FloorPlanApp.getProjectManager(this);
            String msg = getString(R.string.delete_project, currentProject.getName());
            showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button deletes, and it deletes whichever project is
                    // current when the button is pressed.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        projectMgr.deleteProject(currentProject);
                    }
                }
            });
        }
    }

    private void onExportProject() {
        if (currentProject != null) {
            // Export is offered only with a selected project; this activity is passed in both
            // arguments, as it is also the exporter.
            ExportDialogFragment dialog = ExportDialogFragment.newInstance(this, this);
            String tag = ExportDialogFragment.class.getName();
            dialog.show(getFragmentManager(), tag);
        }
    }

    private void onNewProject() {
        IProjectManager projectMgr = FloorPlanApp.getProjectManager(this);
        String name = getString(R.string.new_project);
        // The project is dated, saved and selected, and the details fragment is switched into edit
        // mode.
        ProjectModel project = projectMgr.createProjectWithName(name);
        project.setCreatedDate(new Date());
        projectMgr.saveProject(project);
        setCurrentProject(project);
        detailsFragment.setDetailsEditMode(true);
    }

    /**
     * Opening this or any of the following dialogs first takes the details fragment out of edit
     * mode.
     */
    private void onSettings() {
        detailsFragment.setDetailsEditMode(false);
        SettingsDialogFragment dialog = SettingsDialogFragment.newInstance(this, getCurrentProject());
        String tag = SettingsDialogFragment.class.getName();
        dialog.show(getFragmentManager(), tag);
    }

    private void onShowBluetoothSettings() {
        detailsFragment.setDetailsEditMode(false);
        ConnectionDialogFragment dialog = ConnectionDialogFragment.newInstance(this, ConnectionDialogFragment.MODE_MANUAL);
        String tag = ConnectionDialogFragment.class.getName();
        dialog.show(getFragmentManager(), tag);
    }

    private void onShowFaq() {
        detailsFragment.setDetailsEditMode(false);
        FaqFragmentDialog dialog = FaqFragmentDialog.newInstance(this);
        String tag = FaqFragmentDialog.class.getName();
        dialog.show(getFragmentManager(), tag);
    }

    private void onShowImprint() {
        detailsFragment.setDetailsEditMode(false);
        ImprintFragmentDialog dialog = ImprintFragmentDialog.newInstance(this);
        String tag = ImprintFragmentDialog.class.getName();
        dialog.show(getFragmentManager(), tag);
    }

    private void onShowPlanPreview(PlanModel plan) {
        detailsFragment.setDetailsEditMode(false);
        PlanPreviewFragmentDialog dialog = PlanPreviewFragmentDialog.newInstance(this);
        String tag = PlanPreviewFragmentDialog.class.getName();
        dialog.show(getFragmentManager(), tag);
        // The plan is handed to the dialog after show has been called.
        dialog.setPlan(plan);
    }

    /**
     * The sort order is one signed value: its absolute value names the criterion and its sign the
     * direction.
     */
    private void onSortBy(int id) {
        AppSettings appSettings = FloorPlanApp.getSettingsManager(this).getAppSettings();

        int sortOrder = appSettings.getProjectSortOrder();
        // Stays 0 for an unknown id; the order then changes only if it is 0 itself, where the
        // toggle leaves it 0.
        int sortBy = 0;
        switch (id) {
            case R.id.sort_by_name:
                sortBy = ProjectModel.SORT_BY_NAME;
                break;
            case R.id.sort_by_created:
                sortBy = ProjectModel.SORT_BY_CREATED;
                break;
            case R.id.sort_by_modified:
                sortBy = ProjectModel.SORT_BY_MODIFIED;
                break;
        }
        // same criterion toggles direction, another criterion keeps the current direction
        if (Math.abs(sortOrder) == sortBy) {
            sortOrder *= -1;
        } else if (sortBy > 0) {
            // Example: the stored order is minus SORT_BY_NAME and created is chosen, giving minus
            // SORT_BY_CREATED; choosing name again instead would have given plus SORT_BY_NAME.
            sortOrder = sortBy * (sortOrder > 0 ? 1 : -1);
        }
        // Stored in the settings before the rebuild, so later rebuilds on resume or list change
        // use the same order.
        appSettings.setProjectSortOrder(sortOrder);
        setupProjectList(sortOrder);
    }

    private void onSortProjects() {
        SortPopover popover = new SortPopover(txtBtnSort);
        // The popover shows the current order and reports picks to onClick, which routes the sort
        // ids to onSortBy.
        popover.setSortOrder(FloorPlanApp.getSettingsManager(this).getAppSettings().getProjectSortOrder());
        popover.setOnClickListener(this);
        popover.show();
    }

    /**
     * Needs projectAdapter, so it may run only after setupProjectList; a null project clears the
     * selection, makes the details read-only and leaves only an empty plan grid.
     */
    private void setCurrentProject(ProjectModel project) {
        projectAdapter.setSelectedItem(project);
        currentProject = project;
        detailsFragment.setCurrentProject(project);
        detailsFragment.setReadOnly(project == null);

        sortedPlans = new ArrayList<PlanModel>();
        if (project != null) {
            // Plans are loaded on first selection, using the current screen scale.
            if (!project.hasPlans())
                FloorPlanApp.getProjectManager(this).loadProjectPlans(project,getDynamicScreenScale());
            sortedPlans.addAll(project.getPlans());
            Collections.sort(sortedPlans);
            // The create tile is inserted after sorting, so it always sits first in the grid.
            sortedPlans.add(0, null);
        }
        if (gridViewPlans != null) {
            // A new adapter is built for each selection, and this activity handles its delete and
            // preview clicks.
            planAdapter = new PlanListAdapter(this, sortedPlans);
            planAdapter.setOnClickListener(this);
            gridViewPlans.setAdapter(planAdapter);
        }

        // Sharing is offered only for a project that has plans.
        showShareButton(project == null || !project.hasPlans() ? false : true);

        if (todoList != null && project != null) {
            List<NoteTodoModel> todos = project.getAllOpenTodos();
            todoAdapter.set(todos);
        }
    }


    /**
     * Sets up the projects list sorted by the given order and selects the current project,
     * or the first project if the current one is not in the list.
     */

    private void setupProjectList(int sortOrder) {
        IProjectManager projectMgr = FloorPlanApp.getProjectManager(this);
        // Registering again on each rebuild makes manager changes call onProjectListChanged, which
        // rebuilds the list.
        projectMgr.setOnProjectListChangedListener(this);

        List<ProjectModel> projects = projectMgr.getProjects();
        // Sorted in place with the comparator for the signed sort order.
        Collections.sort(projects, ProjectModel.getComparator(sortOrder));
        projectAdapter = new ProjectListAdapter(this, projects);
        listViewProjects.setOnItemClickListener(this);
        listViewProjects.setAdapter(projectAdapter);

        if (currentProject != null && projects.contains(currentProject))
            setCurrentProject(currentProject);
        else
            setCurrentProject(projects.size() > 0 ? projects.get(0) : null);
    }

    private void unwrapProperties() {
        // Defaults to false when the intent carries no such extra.
        projectCreateFlag = getIntent().getBooleanExtra(KEY_CREATE_PROJECT, false);
    }
}
