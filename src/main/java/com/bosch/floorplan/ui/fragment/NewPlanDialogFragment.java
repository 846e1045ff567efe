/*
 * Collects a name for a new plan in a dialog, adds the resulting plan to a given project and saves
 * that project. newInstance keeps the project in a field and puts a title string and a layout id
 * in the arguments. onCreated wires the two buttons and caches the views, and every onResume
 * stamps the current date and time into the labels. A create click runs store and then onClose, so
 * the plan is saved and, under MainActivity, shown before the keyboard and the dialog go away.
 */
package com.bosch.floorplan.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.ui.activity.MainActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dialog fragment displayed to create a new plan within a project.
 */
public class NewPlanDialogFragment extends AbstractDialogFragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the localized dialog title.
     */
    protected static final String KEY_TITLE = "title";

    protected Context mContext;

    private EditText editPlanName;

    private TextView textCreationDate;

    private TextView textCreationTime;

    private Date createdDate;

    protected ProjectModel project;

    /**
     * The context and project are assigned straight to fields rather than put into the arguments
     * bundle, so they are not part of the saved arguments.
     */
    public static NewPlanDialogFragment newInstance(Context context, ProjectModel project) {
        NewPlanDialogFragment frag = new NewPlanDialogFragment();
        Bundle args = new Bundle();
        args.putString(NewPlanDialogFragment.KEY_TITLE, context.getString(R.string.new_plan));
        args.putInt("content", R.layout.fragment_dialog_new_plan);
        frag.mContext = context;
        frag.project = project;
        frag.setArguments(args);
        return frag;
    }

    public ProjectModel getProject() {
        return project;
    }

    /**
     * Create stores first and closes second, because store still reads the name field and calls
     * getActivity before the dialog is dismissed.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_cancel:
            onClose();
            break;

        case R.id.button_create:
            store();
            onClose();
            break;

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the shown timestamp is when the dialog was last brought to the
        // front, not when it was first built.
        restore();
    }

    private void onClose() {
        // hide keyboard and dialog
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token, so onCreated must have run before either button can
        // close the dialog.
        imm.hideSoftInputFromWindow(editPlanName.getWindowToken(), 0);

        dismiss();
    }

    private void restore() {
        // set text fields
        createdDate = new Date();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        textCreationDate.setText(dateFormat.format(createdDate));

        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        textCreationTime.setText(timeFormat.format(createdDate));

        editPlanName.requestFocus();
    }

    private void store() {
        String planName = editPlanName.getText().toString();
        // An empty entry falls back to the field's hint text, so leaving the field blank creates a
        // plan named after the hint.
        if (planName.length() == 0) {
            planName = editPlanName.getHint().toString();
        }

        // Both the plan and its project are flagged modified before the project is saved through
        // the application's project manager.
        PlanModel plan = PlanModel.newInstance(planName);
        plan.setModified(true);
        project.addPlan(plan);

        IProjectManager projectMgr = FloorPlanApp.getProjectManager(getActivity());
        project.setModified(true);
        projectMgr.saveProject(project);

        // show empty plan
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPlan(project, plan, true, null);
        }
    }

    @Override
    void onCreated() {
        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        findViewById(R.id.button_create).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        // Fetch relevant views
        editPlanName = (EditText) findViewById(R.id.edit_plan_name);
        textCreationDate = (TextView) findViewById(R.id.txt_creation_date);
        textCreationTime = (TextView) findViewById(R.id.txt_creation_time);
    }

}
