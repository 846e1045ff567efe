/*
 * Shows a dialog that offers to export data to one of two external measuring apps. newInstance
 * stores the context and two flags in fields: whether the target app is installed, and which of
 * the two apps is meant. onCreated looks up the views and registers this fragment as their click
 * listener. onResume then picks the message text and shows either the export button or the
 * matching download row. Each handled click notifies the optional ExportDataDialogDialogListener
 * and then dismisses the dialog.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.Session;

import java.util.Date;

/**
 * Shows a dialog to export data to an external measuring app
 */
public class ExportDataDialogFragment extends AbstractDialogFragment implements
		View.OnClickListener {

	private Context mContext;
	protected static final String KEY_TITLE = "title";

	/**
	 * Boxed Boolean that onResume unboxes in its if, so it must never be set to null.
	 */
	private Boolean isAppInstalled = false;
	private ExportDataDialogDialogListener exportDialogListener;
	private RelativeLayout downloadMM, downloadMO;
	private TextView txtExportDataMsg, txtMMappName, txtMOappName;
	private Button btnExport;
	/**
	 * True selects the first app's name and the ll_download_measuring_master row; false selects
	 * the second app and the ll_download_measure_on row.
	 */
	private Boolean isMeasuringMaster = true;

	public ExportDataDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Create a new export data dialog.
	 *
	 * @param context
	 *            the context used to resolve the title
	 * @param isAppInstalled
	 *            whether the target app is already installed
	 * @param isMeasuringMaster
	 *            whether the target app is Measuring Master or Bosch MeasureOn
	 * @return a new fragment with the given information
	 */
	public static ExportDataDialogFragment newInstance(Context context,
			boolean isAppInstalled, boolean isMeasuringMaster) {
		ExportDataDialogFragment frag = new ExportDataDialogFragment();

		Bundle args = new Bundle();
		// A null context leaves the title unset but still returns a fragment; onCreated then
		// dismisses it because mContext is null.
		if (context != null) {
			args.putString(KEY_TITLE,
					context.getString(R.string.export_data_title));
		}
		args.putInt("content", R.layout.fragment_dialog_export_data);

		// These values live only in fields, not in the arguments bundle.
		frag.mContext = context;
		frag.isAppInstalled = isAppInstalled;
		frag.isMeasuringMaster = isMeasuringMaster;
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onClick(View v) {
		// Every handled button notifies the listener if one is set and then dismisses. Export
		// reports onExport, and all other buttons report onExportDialogDismiss.
		switch (v.getId()) {
		case R.id.button_export:
			if (exportDialogListener != null) {
				exportDialogListener.onExport();
			}
			dismiss();
			break;

		case R.id.button_cancel:
			if (exportDialogListener != null) {
				exportDialogListener.onExportDialogDismiss();
			}
			dismiss();
			break;
		
		case R.id.ll_download_measuring_master:
			if (exportDialogListener != null) {
				exportDialogListener.onExportDialogDismiss();
			}
			showAppInPlayStore("com.bosch.measuringmaster");
			dismiss();
			break;

		case R.id.ll_download_measure_on:
			if (exportDialogListener != null) {
				exportDialogListener.onExportDialogDismiss();
			}
			showAppInPlayStore("com.bosch.boschmeasureon");
			dismiss();
			break;
			
		// Stores the current time in milliseconds through Session. ExportDataDialogInfoFragment
		// treats any non-zero stored value as "don't show again" being checked.
		case R.id.button_dont_export:
			if (exportDialogListener != null) {
				exportDialogListener.onExportDialogDismiss();
			}
			
			/* Store the time the user chose not to be asked again */
			Session.getSession().setDontShowDialogStatus(getActivity()
					.getApplicationContext(), new Date().getTime());
			dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Tries the market: URI first. If no installed activity handles it, the
	 * ActivityNotFoundException falls back to the web store page, whose startActivity is not
	 * caught.
	 */
	private void showAppInPlayStore(String appPackageName) {
		try {
			Uri uri = Uri.parse("market://details?id=" + appPackageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Uri uri = Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}
	}

	public ExportDataDialogDialogListener getListener() {
		return exportDialogListener;
	}

	public void setListener(ExportDataDialogDialogListener listener) {
		this.exportDialogListener = listener;
	}

	// Resuming after a pause
	@Override
	public void onResume() {
		super.onResume();
		// Only when both the context and the listener are set and the dialog is already showing
		// does a resume close it and report onExportAppResume.
		if (mContext == null) {
			/* Context is null */
		} else {
			if (exportDialogListener == null) {
				/* Listener is null */
			} else {
				if (isVisible()) {// fragment is being shown
					dismiss();
					exportDialogListener.onExportAppResume();
				}
			}
		}
		
		/* make some views to default visibility state*/
		downloadMO.setVisibility(View.GONE);
		downloadMM.setVisibility(View.GONE);
		btnExport.setVisibility(View.GONE);

		// Example: isAppInstalled=false and isMeasuringMaster=false formats the second app's name
		// into the message and the download_mm text, then shows downloadMO; the export button
		// stays hidden.
		if (isAppInstalled) {
			btnExport.setVisibility(View.VISIBLE);
			if (isMeasuringMaster) {
				txtExportDataMsg.setText(String.format(
						getString(R.string.export_data_to_app_msg),
						"Measuring Master"));
			} else {
				txtExportDataMsg.setText(String.format(
						getString(R.string.export_data_to_app_msg),
						"Bosch MeasureOn"));
			}
		} else {
			if (isMeasuringMaster) {
				txtExportDataMsg.setText(String.format(
						getString(R.string.export_data_to_app_msg),
						"Measuring Master"));
				txtMMappName.setText(String.format(
						getString(R.string.download_mm), "Measuring Master"));
				downloadMM.setVisibility(View.VISIBLE);
			} else {
				txtExportDataMsg.setText(String.format(
						getString(R.string.export_data_to_app_msg),
						"Bosch MeasureOn"));
				txtMOappName.setText(String.format(
						getString(R.string.download_mm), "Bosch MeasureOn"));
				downloadMO.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	@Override
	void onCreated() {
		// the context is missing when this fragment was not created
		// through newInstance, e.g. after being recreated by the system
		if (mContext == null) {
			dismiss();
		}

		downloadMM = (RelativeLayout) findViewById(R.id.ll_download_measuring_master);
		downloadMO = (RelativeLayout) findViewById(R.id.ll_download_measure_on);

		txtExportDataMsg = (TextView) findViewById(R.id.txt_view_export_msg);
		btnExport = (Button) findViewById(R.id.button_export);
		txtMMappName = (TextView)findViewById(R.id.txt_mm_app);
		txtMOappName = (TextView) findViewById(R.id.txt_mo_app);

		findViewById(R.id.button_export).setOnClickListener(this);
		findViewById(R.id.button_dont_export).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		downloadMM.setOnClickListener(this);
		downloadMO.setOnClickListener(this);
	}

	/**
	 * onExport comes from the export button. onExportDialogDismiss comes from cancel, both
	 * download rows and don't-export. onExportAppResume comes from onResume.
	 */
	public interface ExportDataDialogDialogListener {
		public void onExport();

		public void onExportDialogDismiss();

		public void onExportAppResume();
	}
}
