/*
 * Shows a plan's name and last-modified date and lets the user rename it in place. setCurrentPlan
 * records the project and plan and fills the views, and onResume reapplies them so that a plan set
 * before the view exists still appears. Edit and save clicks switch between viewing and editing;
 * save writes the name back, flags plan and project modified and saves both through the project
 * manager. Every click is then forwarded to an optional outside listener, and the read-only flag
 * keeps both buttons hidden.
 */
package com.bosch.floorplan.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Floor plan details fragment.
 */
public class PlanDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    private PlanModel currentPlan;

    private ProjectModel project;

    private Button btnSave;

    private Button btnEdit;

    private EditText editPlanName;

    private TextView txtModified;

    /**
     * Outside listener that receives every click after the internal handling, save and edit clicks
     * included.
     */
    private View.OnClickListener onClickListener;

    private boolean readOnly;
    
    public static PlanDetailsFragment newInstance() {
        return new PlanDetailsFragment();
    }

    /**
     * Discards unsaved edits by reloading the name field from the plan model, then leaves edit
     * mode.
     */
    public void cancel() {
        restoreDetails(currentPlan);
        setDetailsEditMode(false);
    }

    @Override
    public void onClick(View v) {
        // fire internal cases
        switch (v.getId()) {
        case R.id.btn_save:
            onSave();
            break;

        case R.id.btn_edit:
            onEdit();
            break;

        default:
            // handled externally
            break;
        }
        
        // fire external event
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.include_plan_details, null);

        // configure top bar
        btnSave = (Button) root.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnEdit = (Button) root.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        // cache views
        txtModified = (TextView) root.findViewById(R.id.txt_modified_date);

        editPlanName = (EditText) root.findViewById(R.id.edit_plan_name);

        return root;
    }

    public void onEdit() {
        if (currentPlan != null) {
            setDetailsEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored project and plan because restoreDetails does nothing while the
        // views have not been created yet.
        setCurrentPlan(project, currentPlan);
    }

    public void setCurrentPlan(ProjectModel project, PlanModel plan) {
        this.project = project;
        currentPlan = plan;

        restoreDetails(plan);
    }

    public void setDetailsEditMode(boolean enabled) {
        // In read-only mode both buttons are invisible; otherwise edit shows only outside edit
        // mode and save only inside it, e.g. enabled=true with readOnly=false hides edit and shows
        // save.
        btnEdit.setVisibility(enabled || readOnly ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(!enabled || readOnly ? View.INVISIBLE : View.VISIBLE);
        setEditTextEnabled(R.id.edit_plan_name, enabled);
        if (enabled) {
            editPlanName.requestFocus();
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Only read by setDetailsEditMode, so the new value takes effect on the next mode change or
     * restore.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private void onSave() {
        if (currentPlan != null) {
            storeDetails(currentPlan);
            setDetailsEditMode(false);
        }
    }

    private void restoreDetails(PlanModel plan) {
        // update plan details
        if (btnEdit != null && plan != null) {
            setEditText(R.id.edit_plan_name, plan != null ? plan.getName() : "");
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(plan.getModifiedDate());
            txtModified.setText(date);
            btnEdit.setEnabled(plan != null);

            // enter/leave edit mode to initialize visibility of buttons
            setDetailsEditMode(true);
            setDetailsEditMode(false);
        }

    }

    private void storeDetails(PlanModel plan) {
        // The name is written exactly as getEditText returns it, with no fallback for an empty
        // value.
        plan.setName(getEditText(R.id.edit_plan_name));
        plan.setModified(true);
        project.setModified(true);


        IProjectManager projectMgr = FloorPlanApp.getProjectManager(getActivity());
        // Without a manager nothing is saved, but the modified flags set above stay on the models.
        if (projectMgr != null) {
            // The plan is saved before its project.
            projectMgr.savePlan(project, plan);
            projectMgr.saveProject(project);
        }
    }

    
}
