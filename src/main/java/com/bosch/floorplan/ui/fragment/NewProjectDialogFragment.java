/*
 * Collects a name for a new project in a dialog, has the project manager create and save it, and,
 * when opened from the start screen, switches to the main screen. newInstance puts the title and
 * layout id in the arguments, and onCreated wires the buttons and caches the views. Each onResume
 * refreshes the creation timestamp that store later copies onto the project. A create click runs
 * store and then onClose, which hides the keyboard through the name field's window and dismisses
 * the dialog.
 */
package com.bosch.floorplan.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.ui.activity.MainActivity;
import com.bosch.floorplan.ui.activity.StartActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dialog fragment displayed to create a new project.
 */
public class NewProjectDialogFragment extends AbstractDialogFragment implements View.OnClickListener {

    private static final String KEY_TITLE = "title";

    /**
     * Set only by newInstance.
     */
    Context mContext;

    private EditText editProjectName;

    private TextView textCreationDate;

    private TextView textCreationTime;

    private Date createdDate;

    public static NewProjectDialogFragment newInstance(Context context) {
        NewProjectDialogFragment frag = new NewProjectDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, context.getString(R.string.new_project));
        args.putInt("content", R.layout.fragment_dialog_new_project);
        frag.mContext = context;
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_cancel:
            onClose();
            break;

        // store runs before onClose because it needs the name field text and the hosting activity
        // while the dialog is still attached.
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
        restore();
    }

    private void onClose() {
        // hide keyboard and dialog
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editProjectName.getWindowToken(), 0);

        dismiss();
    }

    /**
     * Refreshes createdDate on every resume; that same Date object becomes the project's creation
     * date in store, so the saved date matches what the labels last showed.
     */
    private void restore() {
        // set text fields
        createdDate = new Date();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        textCreationDate.setText(dateFormat.format(createdDate));

        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        textCreationTime.setText(timeFormat.format(createdDate));

        editProjectName.requestFocus();
    }

    private void store() {
        IProjectManager projectMgr = FloorPlanApp.getProjectManager(getActivity());

        // create project
        String name = editProjectName.getText().toString();
        // A blank name falls back to the field's hint text.
        if (name.length() == 0) {
            name = editProjectName.getHint().toString();
        }
        // The manager builds the project from the name; the creation date is set before the single
        // save so that it is stored with it.
        ProjectModel project = projectMgr.createProjectWithName(name);
        project.setCreatedDate(createdDate);
        projectMgr.saveProject(project);

        // start main activity
        if (getActivity() instanceof StartActivity) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TASK together with NEW_TASK starts MainActivity as the root of a fresh task,
            // which removes StartActivity from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Replaces the default activity transition with a fade for this switch.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    void onCreated() {
        findViewById(R.id.button_create).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        // Fetch relevant views
        editProjectName = (EditText) findViewById(R.id.edit_project_name);
        textCreationDate = (TextView) findViewById(R.id.txt_creation_date);
        textCreationTime = (TextView) findViewById(R.id.txt_creation_time);
    }

}
