/*
 * Runs the start-up dialog sequence: an optional data-export prompt, then the device connection
 * dialog, then an optional demo measurement, and finally replaces itself with the project chooser.
 * Each dialog is kept in a field and registers this fragment as its listener. The dismiss, cancel
 * and export callbacks work out which dialog finished by comparing against those fields, then
 * start the next step. isExportPopUpOpen is set when an export or region dialog is shown and
 * cleared on each path out of it, which lets onExportAppResume reopen the prompt.
 */
package com.bosch.floorplan.ui.fragment;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.app.Session;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.utils.DataExportUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConnectFragment extends AbstractBaseFragment implements DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener, ExportDataDialogFragment.ExportDataDialogDialogListener,
        ExportDataDialogInfoFragment.ExportInfoDialogListener {

    private ExportDataDialogInfoFragment selectRegionDialog;
    private ExportDataDialogFragment exportDialog;
    private ConnectionDialogFragment connectionDialog;
    private ConnectionTestDialogFragment connectionTestDialog;

    public boolean isExportPopUpOpen = false;

    public static ConnectFragment newInstance() {

        return new ConnectFragment();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == null || getActivity() == null) {
            return;
        }

		AppSettings settings = FloorPlanApp.getSettingsManager(getActivity()).getAppSettings();

		// The dismiss listener receives the framework Dialog, so each held fragment is matched
		// through getDialog(); export and region dialogs match neither branch and are ignored
		// here.
		if (connectionDialog != null && connectionDialog.getDialog() == dialog) {
			// A successful connection with the demo enabled leads to the demo, passing the
			// save-connected-device setting as its initial skip state; anything else goes straight
			// to the project chooser.
			if (connectionDialog.isConnected() && settings.isShowDemoMeasure()) {
				// start demo measure
				showDemoMeasure(settings.isSaveConnectedDevice());
			} else {
				// switch to project choose mode without demo
				switchToProjectChoose();
			}
			// Clearing the field makes a second dismiss of the same dialog fall through both
			// checks.
			connectionDialog = null;
		}
		if (connectionTestDialog != null && connectionTestDialog.getDialog() == dialog) {
			boolean skip = connectionTestDialog.isSkipDemoMeasure();
			// The skip choice is stored inverted: skipping once sets showDemoMeasure to false, so
			// the next successful connection goes straight to the project chooser.
			settings.setShowDemoMeasure(!skip);
			// when we did not skip the demo measurement, then we reset
			// the device to scan each time
			if (!skip) {
				settings.setSaveConnectedDevice(false);
			}
			connectionTestDialog = null;
			// switch to project choose mode
			switchToProjectChoose();
		}
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog == null || getActivity() == null) {
            return;
        }

        // The cancel listener receives the fragment itself, so the fields are compared directly.
        // Leaving the export or region prompt moves on to the connection dialog, and any other
        // cancel, such as the connection dialog's, ends at the project chooser.
        if (exportDialog != null && exportDialog == dialog) {
            isExportPopUpOpen = false;
            showConnectDialog();
        } else if (selectRegionDialog != null && selectRegionDialog == dialog) {
            isExportPopUpOpen = false;
            showConnectDialog();
        } else {
            switchToProjectChoose();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Before going to the connect screen, check whether 2 weeks have passed; if so, show the select region / data export options.
        long timeStamp = Session.getSession().getDontShowDialogStatus(getActivity());
        Date dontShowAgain = new Date(timeStamp);

        // +14 days calculation.
        Calendar expiryDate = Calendar.getInstance();
        expiryDate.setTime(dontShowAgain);
        // Example: a stored time at noon on day 10 of the year gives day 24 at noon; Date.after is
        // strict, so the export prompt first appears just after that moment.
        expiryDate.add(Calendar.DAY_OF_YEAR, 14);

        Date currentDate = new Date();
        // Show the select region / data export screen only if more than 14 days have passed since the stored time.
        if(currentDate.after(expiryDate.getTime())) {
            displayDataExportDialog();
        } else {
            showConnectDialog();
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, null);
    }

    private void showConnectDialog() {
        connectionDialog = ConnectionDialogFragment.newInstance(getActivity(), ConnectionDialogFragment.MODE_AUTO);
        connectionDialog.setOnDismissListener(this);
        connectionDialog.setOnCancelListener(this);
        connectionDialog.show(getFragmentManager(), ConnectionDialogFragment.class.getName());
    }

    private void showDemoMeasure(boolean skip) {
        connectionTestDialog = ConnectionTestDialogFragment.newInstance(getActivity());
        connectionTestDialog.setOnDismissListener(this);
        connectionTestDialog.setSkipDemoMeasure(skip);
        connectionTestDialog.show(getFragmentManager(), ConnectionTestDialogFragment.class.getName());
    }

    private void switchToProjectChoose() {

        ChooseProjectFragment chooseProjectFragment = ChooseProjectFragment.newInstance();

        if (chooseProjectFragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            // Swaps this fragment out of the content frame for the chooser, fading between them.
            ft.replace(R.id.content_frame, chooseProjectFragment).commit();
        }
    }

    private void displayDataExportDialog() {
        // We have to get all the project details and check if any projects are available or not.
        IProjectManager projectMgr = FloorPlanApp.getProjectManager(getActivity());
        // Stays true when the project manager or its list is missing or empty, so with no projects
        // the export step is skipped and the connection dialog opens instead.
        boolean showConnectScreen = true;

        if (projectMgr != null) {
            List<ProjectModel> projects = projectMgr.getProjects();
            if (projects != null && projects.size() > 0) {
                // We have projects so we have to check if the applications are already installed or not.
                showConnectScreen = false;
                // Check whether Measuring Master is installed.
                if (DataExportUtil.isPackageInstalled("com.bosch.measuringmaster", getActivity())) {
                    // The first package checked takes precedence and is the only one that sets
                    // isMM. The second gives isMM false, and with neither installed the region
                    // selection dialog is shown.
                    showExportDialogFragment(true, true);
                } else if (DataExportUtil.isPackageInstalled("com.bosch.boschmeasureon", getActivity())) {
                    // No Measuring Master, but MeasureOn is installed.
                    showExportDialogFragment(true, false);
                } else {
                    // Neither application is installed, so show the select region dialog.
                    showSelectRegionDialogFragment();
                }
            }
        }

        if (showConnectScreen)
            showConnectDialog();
    }

    private void showExportDialogFragment(Boolean isAppInstalled, Boolean isMM) {
        // Raised before the dialog appears so onExportAppResume knows a prompt is pending.
        isExportPopUpOpen = true;
        exportDialog = ExportDataDialogFragment.newInstance(getActivity(), isAppInstalled, isMM);
        exportDialog.setListener(this);
        exportDialog.setOnDismissListener(this);
        exportDialog.setOnCancelListener(this);
        exportDialog.show(getActivity().getFragmentManager(), ExportDataDialogFragment.class.getName());
    }

    private void showSelectRegionDialogFragment() {
        isExportPopUpOpen = true;
        selectRegionDialog = ExportDataDialogInfoFragment.newInstance(getActivity());
        selectRegionDialog.setOnDismissListener(this);
        selectRegionDialog.setListener(this);
        selectRegionDialog.setOnCancelListener(this);
        selectRegionDialog.show(getFragmentManager(), ExportDataDialogInfoFragment.class.getName());
    }

    @Override
    public void onExport() {
        isExportPopUpOpen = false;
        if(getActivity()!=null) {
            // Launches whichever companion app is installed, in the same order of preference as
            // displayDataExportDialog; the connection dialog is shown afterwards either way.
            if (DataExportUtil.isPackageInstalled("com.bosch.measuringmaster", getActivity())) {
                DataExportUtil.launchMMApp(getActivity(), "com.bosch.measuringmaster");
            } else if (DataExportUtil.isPackageInstalled("com.bosch.boschmeasureon", getActivity())) {
                DataExportUtil.launchMMApp(getActivity(), "com.bosch.boschmeasureon");
            }
            showConnectDialog();
        }
    }

    @Override
    public void onExportAppResume() {
        // Only a prompt that is still pending is shown again, which re-reads the projects and the
        // installed apps.
        if (isExportPopUpOpen && getActivity() != null)
            displayDataExportDialog();
    }

    @Override
    public void onExportInfoDialogDismiss() {
        isExportPopUpOpen = false;
        if (getActivity() != null)
            showConnectDialog();
    }

    @Override
    public void onExportDialogDismiss() {
        // Each way out of the export step clears the flag before opening the connection dialog, so
        // a later resume does not bring the prompt back.
        isExportPopUpOpen = false;
        if (getActivity() != null)
            showConnectDialog();
    }
}
