/*
 * Shows and edits a project's name, customer and address data and its photo. The project comes
 * from setCurrentProject or, lazily, from MainActivity; restoreDetails copies its fields into the
 * views and storeDetails copies them back and saves through the project manager. Tapping the photo
 * starts a camera capture: on Android M and later the camera permission is checked first, the
 * camera app writes into a fixed file in the data directory, and onActivityResult hands that file
 * to the manager as the project image and saves. While the read-only flag is set, onClick ignores
 * every click.
 */
package com.bosch.floorplan.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.ui.activity.MainActivity;
import com.bosch.floorplan.ui.utils.FileUtils;

import java.io.File;

/**
 * Project details fragment.
 */
public class ProjectDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Request codes that tell this fragment's camera result and permission result apart from other
     * requests; the values carry no further meaning.
     */
    private static final int REQUEST_CAMERA = 4444;

    private static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 1111;

    /**
     * Created lazily by getImageFile and then reused, so every capture writes to the same path and
     * replaces the previous photo file.
     */
    private File mImageFile;

    private ProjectModel currentProject;

    private Button btnSave;

    private Button btnEdit;

    private EditText editProjectName;

    private ImageView iconProject;

    private boolean readOnly;

    public static ProjectDetailsFragment newInstance() {
        return new ProjectDetailsFragment();
    }

    /**
     * Falls back to the hosting MainActivity's project when none has been set; once found it is
     * cached, so later changes to the activity's project are not picked up here.
     */
    public ProjectModel getCurrentProject() {
        if (currentProject == null && getActivity() instanceof MainActivity) {
            currentProject = ((MainActivity) getActivity()).getCurrentProject();
        }
        return currentProject;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The image is not read from the returned intent; the photo is taken from the file that
        // was passed as EXTRA_OUTPUT when the capture started.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            if (getCurrentProject() != null) {
                // load picture into project details
                IProjectManager projectMgr = FloorPlanApp.getProjectManager(getActivity());
                if (projectMgr != null) {
                    // Flagged modified before the manager attaches the image and the project is
                    // saved.
                    getCurrentProject().setModified(true);
                    projectMgr.setProjectImage(getCurrentProject(), getImageFile());
                    projectMgr.saveProject(getCurrentProject());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Read-only mode blocks editing, saving and taking photos alike.
        if (!readOnly) {
            switch (v.getId()) {
            case R.id.btn_save:
                onSave();
                break;

            case R.id.btn_edit:
                onEdit();
                break;

            case R.id.icon_project:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Runtime permission checks exist only from Android M; on older versions the
                    // permission is granted at install time, so they go straight to onTakePhoto.
                    int hasContactPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
                        // Without the permission the capture is not started now; it continues in
                        // onRequestPermissionsResult if the user grants it.
                        requestCameraPermission();
                        break;
                    }
                }
                onTakePhoto();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Marked for M because Activity.requestPermissions exists only from that API level; the caller
     * checks the version before calling.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission() {
        getActivity().requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Only the first grant result is checked because a single permission is requested; any
        // other request code goes to the superclass.
        case REQUEST_CODE_ASK_PERMISSIONS_CAMERA:
            // If request is cancelled, the result arrays are empty.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The user just granted the permission.
                onTakePhoto();
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.include_project_details, null);

        // connect controller with relevant views
        iconProject = (ImageView) root.findViewById(R.id.icon_project);
        iconProject.setOnClickListener(this);

        btnSave = (Button) root.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        btnEdit = (Button) root.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        editProjectName = (EditText) root.findViewById(R.id.edit_project_name);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the field rather than getCurrentProject, so if no project was set before
        // resuming, the fragment switches to read-only and shows empty fields.
        setCurrentProject(currentProject);
    }

    /**
     * A null project turns read-only mode on and keeps the previously cached project while the
     * views are cleared; nothing here turns read-only off again for a later non-null project, only
     * setReadOnly(false) does.
     */
    public void setCurrentProject(ProjectModel project) {
        if (project != null) {
            currentProject = project;
        } else {
            setReadOnly(true);
        }
        restoreDetails(project);
    }

    public void setDetailsEditMode(boolean enabled) {
        // In read-only mode both buttons stay invisible; otherwise edit shows outside edit mode
        // and save inside it.
        btnEdit.setVisibility(enabled || readOnly ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(!enabled || readOnly ? View.INVISIBLE : View.VISIBLE);
        // All eight text fields share the same enabled state.
        setEditTextEnabled(R.id.edit_project_name, enabled);
        setEditTextEnabled(R.id.edit_customer_name, enabled);
        setEditTextEnabled(R.id.edit_street, enabled);
        setEditTextEnabled(R.id.edit_street_nr, enabled);
        setEditTextEnabled(R.id.edit_zip_and_place, enabled);
        setEditTextEnabled(R.id.edit_country, enabled);
        setEditTextEnabled(R.id.edit_telephone, enabled);
        setEditTextEnabled(R.id.edit_email, enabled);
        if (enabled) {
            editProjectName.requestFocus();
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Creates the data directory with mkdir if it is missing, which makes only the last path
     * level, and always uses the name image.jpg inside it.
     */
    private File getImageFile() {
        if (mImageFile == null) {
            File dir = FileUtils.getDataDir(getActivity());
            if (!dir.exists()) {
                dir.mkdir();
            }
            mImageFile = new File(dir, "image.jpg");
        }
        return mImageFile;
    }

    private void onEdit() {
        if (getCurrentProject() != null) {
            setDetailsEditMode(true);
        }
    }

    private void onSave() {
        if (getCurrentProject() != null) {
            storeDetails(getCurrentProject());
            setDetailsEditMode(false);
        }
    }

    private void onTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Shows a short toast instead when no app can handle image capture.
        if (!FloorPlanApp.isIntentAvailable(getActivity(), intent)) {
            Toast.makeText(getActivity(), R.string.camera_not_available, Toast.LENGTH_SHORT).show();
        } else {
            // Without a project the request is dropped without notice, since there is nothing to
            // attach a photo to.
            if (getCurrentProject() != null) {
                // Ensure that there's a camera activity to handle the intent
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

                    // The camera app writes the full-size photo to this URI, and onActivityResult
                    // later reads the same file back through getImageFile.
                    Uri outputFileUri = FileUtils.getFileURI(getImageFile());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                }
            }
        }
    }

    private void restoreDetails(ProjectModel project) {
        // update project details
        if (btnEdit != null) {
            // A null project fills every field with empty text and disables the edit button.
            setEditText(R.id.edit_project_name, project != null ? project.getName() : "");
            setEditText(R.id.edit_customer_name, project != null ? project.getCustomerName() : "");
            setEditText(R.id.edit_street, project != null ? project.getStreet() : "");
            setEditText(R.id.edit_street_nr, project != null ? project.getStreetNo() : "");
            setEditText(R.id.edit_zip_and_place, project != null ? project.getZipCity() : "");
            setEditText(R.id.edit_country, project != null ? project.getCountry() : "");
            setEditText(R.id.edit_telephone, project != null ? project.getPhone() : "");
            setEditText(R.id.edit_email, project != null ? project.getEmail() : "");
            btnEdit.setEnabled(project != null);

            setProjectIcon(project);

            // enter/leave edit mode to initialize visibility of buttons
            setDetailsEditMode(true);
            // Toggling edit mode on and then off applies the button visibility rules and also
            // leaves every text field disabled, whatever state they were in before.
            setDetailsEditMode(false);
        }
    }

    private void setProjectIcon(ProjectModel project) {
        // Falls back to the camera placeholder when there is no project or the project returns no
        // image.
        Bitmap bitmap = null;
        if (project != null) {
            bitmap = project.getImage(getActivity());
        }

        if (bitmap != null) {
            iconProject.setImageBitmap(bitmap);
        } else {
            iconProject.setImageResource(R.drawable.ic_overview_camera);
        }
    }

    private void storeDetails(ProjectModel project) {
        // Every field is overwritten from its text box, including empty ones.
        project.setName(getEditText(R.id.edit_project_name));
        project.setCustomerName(getEditText(R.id.edit_customer_name));
        project.setStreet(getEditText(R.id.edit_street));
        project.setStreetNo(getEditText(R.id.edit_street_nr));
        project.setZipCity(getEditText(R.id.edit_zip_and_place));
        project.setCountry(getEditText(R.id.edit_country));
        project.setPhone(getEditText(R.id.edit_telephone));
        project.setEmail(getEditText(R.id.edit_email));
        project.setModified(true);

        IProjectManager projectMgr = FloorPlanApp.getProjectManager(getActivity());
        // Without a manager the model keeps its edits and modified flag, but nothing is saved.
        if (projectMgr != null) {
            projectMgr.saveProject(project);
        }
    }

}
