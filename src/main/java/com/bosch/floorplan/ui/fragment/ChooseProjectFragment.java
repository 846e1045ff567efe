/*
 * Shows a start screen with two buttons that open the main activity, either for an existing
 * project or for creating one, and asks for permission to read external storage. Each time the
 * fragment resumes on Android 6.0 or later, it checks that permission. If it is not granted, it
 * starts a request whose outcome comes back through onRequestPermissionsResult under request code
 * 42.
 */
package com.bosch.floorplan.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.activity.MainActivity;

public class ChooseProjectFragment extends AbstractBaseFragment implements View.OnClickListener  {

	/**
	 * Ties the permission request to its result; any other request code is passed on to the
	 * superclass.
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 42;

    private View buttonOpenProject;
    private View buttonCreateProject;

    public static ChooseProjectFragment newInstance() {
        return new ChooseProjectFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_open_project:
            showProjectPage(false);
            break;
        case R.id.button_create_project:
            showProjectPage(true);
            break;
        }
    }
	@Override public void onResume()
	{
		super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasStoragePermission = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
				requestStoragePermission();
			}
		}
	}

	@TargetApi(23)
	private void requestStoragePermission()
	{
		// When the system reports that no rationale is needed, the app shows its own OK/Cancel
		// message and requests only after OK. Cancel requests nothing, so the check runs again on
		// the next resume. Otherwise the request is made straight away.
		if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showMessageOKCancel(getString(R.string.request_storage_permission), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
							REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
				}
			});
			return;
		}
		requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), null)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_STORAGE:
				// A granted result needs no action; an empty result array, as when the request is
				// interrupted, is treated like a denial and shows the toast.
				if (grantResults != null && grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					Toast.makeText(getActivity(), getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_project, null);

        buttonOpenProject = view.findViewById(R.id.button_open_project);
        buttonOpenProject.setOnClickListener(this);

        buttonCreateProject = view.findViewById(R.id.button_create_project);
        buttonCreateProject.setOnClickListener(this);

        return view;
    }

    private void showProjectPage(boolean createProject) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; together they clear the current
        // task so MainActivity becomes its root and Back does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Send an intent to go directly to the project page
        intent.putExtra("KEY_CREATE_PROJECT", createProject);
        startActivity(intent);
        // Called right after startActivity so the switch uses a fade instead of the default
        // transition.
        getActivity().overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
}
