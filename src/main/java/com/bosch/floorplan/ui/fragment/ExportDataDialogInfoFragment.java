/*
 * Shows an information dialog before an export. The message is four string resources joined by
 * single spaces. A "don't show again" checkbox reads and writes the Session timestamp, so it
 * shares state with ExportDataDialogFragment's don't-export button. Choosing the region opens
 * SelectRegionDialogFragment with this fragment as its listener and then closes this dialog.
 * Cancel and the region dialog's dismissal both report onExportInfoDialogDismiss to the optional
 * listener.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.Session;

import java.util.Date;

/**
 * Shows a dialog with important information before exporting data and lets the user select a region.
 */
public class ExportDataDialogInfoFragment extends AbstractDialogFragment
		implements View.OnClickListener, SelectRegionDialogFragment.RegionDialogListener {

	private Context mContext;
	private ExportInfoDialogListener listener;
	/**
	 * Set to true when the region dialog is opened; nothing in this class resets it.
	 */
	public boolean isExportPopUpOpen = false;

	public ExportDataDialogInfoFragment() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Create a new export information dialog.
	 * 
	 * @return a new fragment with the given information
	 */
	public static ExportDataDialogInfoFragment newInstance(Context context) {
		ExportDataDialogInfoFragment frag = new ExportDataDialogInfoFragment();

		Bundle args = new Bundle();
		if (context != null) {
			args.putString("title",
					context.getString(R.string.information_title));
		}
		args.putInt("content", R.layout.fragment_dialog_export_info);

		frag.mContext = context;
		frag.setArguments(args);
		return frag;
	}

	@Override
	void onCreated() {
		// the context is missing when this fragment was not created
		// through newInstance, e.g. after being recreated by the system
		if (mContext == null) {
			dismiss();
			// Returns right after dismissing, so no views are looked up or wired.
			return;
		}

		TextView selectRegion = (TextView) findViewById(R.id.select_region);
		TextView cancel = (TextView) findViewById(R.id.button_txt_cancel);
		TextView txtExportInfoMsg = (TextView) findViewById(R.id.export_info_msg_text);
		txtExportInfoMsg
				.setText(getResources().getString(
						R.string.important_information_msg1)
						+ " "
						+ getResources().getString(
								R.string.important_information_msg2)
						+ " "
						+ getResources().getString(
								R.string.important_information_msg3)
						+ " "
						+ getResources().getString(
								R.string.important_information_msg4));

		CheckBox chkDontShow = (CheckBox) findViewById(R.id.checkboxDontShow);
		// Checked whenever a non-zero timestamp is stored, whether the checkbox or the export
		// dialog's don't-export button wrote it.
		chkDontShow.setChecked(Session.getSession().getDontShowDialogStatus(mContext) != 0);

		selectRegion.setOnClickListener(this);
		cancel.setOnClickListener(this);
		chkDontShow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						/* Set don't show again checkbox status */
						if(mContext != null) {
							// Checking stores the current time in milliseconds; unchecking stores
							// 0, which reads back as unchecked.
							Session.getSession().setDontShowDialogStatus(mContext, isChecked ? new Date().getTime() : 0);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_region:
			// Opens the region dialog before dismissing this one; its dismissal later arrives in
			// onSelectRegionDialogDismiss.
			showDialogToSelectRegion();
			dismiss();
			break;
		case R.id.button_txt_cancel:
			if (listener != null) {
				listener.onExportInfoDialogDismiss();
			}
			dismiss();
			break;
		default:
			break;
		}
	}

	private void showDialogToSelectRegion() {
		isExportPopUpOpen = true;
		SelectRegionDialogFragment dialog = SelectRegionDialogFragment
				.newInstance(getActivity());
		String tag = ExportDataDialogInfoFragment.class.getName();
		dialog.setListener(this);
		dialog.show(getFragmentManager(), tag);
	}

	@Override
	public void onSelectRegionDialogDismiss() {
		if (listener != null) {
			listener.onExportInfoDialogDismiss();
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	public ExportInfoDialogListener getListener() {
		return listener;
	}

	public void setListener(ExportInfoDialogListener listener) {
		this.listener = listener;
	}

	// Resuming after a pause
	@Override
	public void onResume() {
		super.onResume();
		// If the context and the listener are both set and the dialog is showing, a resume closes
		// it and reports onExportAppResume.
		if (mContext == null) {
			/* Context is null */
		} else {
			if (listener == null) {
				/* Listener is null */
			} else {
				if (isVisible()) {// fragment is being shown
					dismiss();
					if (listener != null) {
						listener.onExportAppResume();
					}
				}
			}
		}

	}

	public interface ExportInfoDialogListener {
		public void onExportInfoDialogDismiss();

		public void onExportAppResume();
	}
}
