/*
 * Shows the PDF export settings: a unit, a number of decimal places and several content
 * checkboxes. onCreated wires the buttons and fills the unit spinner. On every resume, restore
 * copies a lazily loaded ExportSettings into the views. Export copies the views back into that
 * same object and stores it. On API 23 and above the export then waits for READ_EXTERNAL_STORAGE
 * before handing the settings to IPdfExporter. The decimal spinner is rebuilt whenever the unit
 * changes, so its entries run from 0 to that unit's maximum.
 */
package com.bosch.floorplan.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.settings.ExportSettings;
import com.bosch.floorplan.ui.pdf.IPdfExporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a dialog with the settings for exporting to PDF.
 */
public class ExportDialogFragment extends AbstractDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Matched in onRequestPermissionsResult; other request codes go to the superclass.
	 */
	public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 42;
	private Context context;
	protected static final String KEY_TITLE = "title";
	/**
	 * May be null, in which case export does nothing.
	 */
	private IPdfExporter pdfExporter;
	private ArrayAdapter<Unit> unitsAdapter;
	private Spinner spinnerDecimals;
	private Spinner spinnerUnit;
	/**
	 * Loaded on first use by getExportSettings and reused afterwards.
	 */
	private ExportSettings expSettings;

	public ExportDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	/**
	 * Create a new export dialog.
	 * 
	 * @param context the context used to resolve the title
	 * @param pdfExporter the exporter that creates the PDF
	 * @return a new fragment with the given information
	 */
	public static ExportDialogFragment newInstance(Context context, IPdfExporter pdfExporter) {
		ExportDialogFragment frag = new ExportDialogFragment();

		Bundle args = new Bundle();
		// The context must be non-null here, because its getString supplies the title.
		args.putString(KEY_TITLE, context.getString(R.string.export));
		args.putInt("content", R.layout.fragment_dialog_export);

		frag.context = context;
		frag.pdfExporter = pdfExporter;
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_export:
			// Saves the choices before the permission check, so they persist even when the export
			// has to wait for permission.
			store();

			if (Build.VERSION.SDK_INT >= 23) {
				int hasStoragePermission = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

				if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
					requestStoragePermission();
					// Breaks without dismissing, so the dialog stays open. If permission is
					// granted, onRequestPermissionsResult then runs the export.
					break;
				}
			}
			export();
			dismiss();
			break;
			
		case R.id.button_cancel:
			dismiss();
			break;
			
		default:
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermission() {

		// When no rationale is requested, an OK/Cancel message is shown first and only OK makes
		// the request; Cancel has no listener and does nothing. Otherwise the request is made
		// directly.
		if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showMessageOKCancel(getString(R.string.request_storage_permission),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
									REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
						}
					});
			return;
		}

		//Fire off an async request to actually get the permission
		//This will show the standard permission request dialog UI
		requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
				.setPositiveButton(getString(R.string.ok), okListener).setNegativeButton(getString(R.string.cancel), null)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_STORAGE:

				// An empty result or a denied first entry shows a toast and skips the export. Only
				// the first entry is checked because only one permission is requested.
				if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getActivity(), getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();
					return;
				}

				export();
				return;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only unit changes are handled. Example: decimals at position 3 and a new unit with a
		// maximum of 2 gives pos = min(2, 3) = 2, a rebuilt list "0","1","2" and selection 2.
		if (parent == spinnerUnit) {
			Unit unit = unitsAdapter.getItem(position);
			int pos = Math.min(unit.getMaxDecimalPlaces(), spinnerDecimals.getSelectedItemPosition());
			spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
			spinnerDecimals.setSelection(pos);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores on every resume, so the views are reset from the stored settings each time the
		// dialog resumes.
		restore();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	private void export() {
		if (pdfExporter != null) {
			pdfExporter.exportPdf(getExportSettings());
		}
	}

	/**
	 * Returns false when the id does not resolve to a CheckBox.
	 */
	private boolean getChecked(int resId) {
		View checkbox = findViewById(resId);
		boolean checked = false;
		if (checkbox instanceof CheckBox) {
			checked = ((CheckBox) checkbox).isChecked();
		}
		return checked;
	}

	private SpinnerAdapter getDecimalsAdapter(int maxDecimalPlaces) {
		List<CharSequence> list = new ArrayList<CharSequence>();
		// Item i is the text of i, so a spinner position equals its number of decimal places. For
		// example, a maximum of 3 gives four entries, "0" to "3".
		for (int i = 0; i <= maxDecimalPlaces; i++) {
			list.add(String.valueOf(i));
		}
		ArrayAdapter<CharSequence> adapterDecimals = new ArrayAdapter<CharSequence>(getActivity(),
				android.R.layout.simple_spinner_item, list);
		adapterDecimals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapterDecimals;
	}

	private ExportSettings getExportSettings() {
		// Stays null until an activity is attached. Once loaded, the same object is returned, so
		// store changes the object that export passes on.
		if (expSettings == null && getActivity() != null) {
			expSettings = FloorPlanApp.getSettingsManager(getActivity()).getExportSettings();
		}
		return expSettings;
	}

	private void restore() {
		ExportSettings settings = getExportSettings();
		if (settings != null) {
			Unit unit = settings.getUnit();
			if (unit != null) {
				// getPosition returns -1 for a unit that is not in the list, and the spinner is
				// then left unchanged.
				int selectedUnitIndex = unitsAdapter.getPosition(unit);
				if (selectedUnitIndex > -1) {
					spinnerUnit.setSelection(selectedUnitIndex);
				}
			}
			// Caps the restored position at 4. The decimal spinner is rebuilt and set only when a
			// unit is stored.
			int position = Math.min(4, settings.getDecimalPlaces());
			if (unit != null) {
				spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
				spinnerDecimals.setSelection(position);
			}
			setChecked(R.id.check_angles, settings.isExportAngles());
			setChecked(R.id.check_areas, settings.isExportAreas());
			setChecked(R.id.check_notes, settings.isExportNotes());
			setChecked(R.id.check_self_measured, settings.isExportOnlySelfMeasured());
			setChecked(R.id.check_pictures, settings.isExportPictures());
			setChecked(R.id.check_to_dos, settings.isExportTodos());
			setChecked(R.id.check_walls_with_objects, settings.isExportWallsWithObjects());
		}
	}

	/**
	 * Views that are not a CheckBox are silently ignored.
	 */
	private void setChecked(int resId, boolean checked) {
		View checkbox = findViewById(resId);
		if (checkbox instanceof CheckBox) {
			((CheckBox) checkbox).setChecked(checked);
		}
	}

	private void store() {
		ExportSettings settings = getExportSettings();
		if (settings != null) {
			settings.setExportNotes(getChecked(R.id.check_notes));
			settings.setExportAngles(getChecked(R.id.check_angles));
			settings.setExportAreas(getChecked(R.id.check_areas));
			settings.setExportPictures(getChecked(R.id.check_pictures));
			settings.setExportOnlySelfMeasured(getChecked(R.id.check_self_measured));
			settings.setExportTodos(getChecked(R.id.check_to_dos));
			settings.setExportWallsWithObjects(getChecked(R.id.check_walls_with_objects));
			// The position is used directly as the decimal count; -1 means nothing is selected,
			// and the stored value is then kept.
			int decimalPlaces = spinnerDecimals.getSelectedItemPosition();
			if (decimalPlaces >= 0) {
				settings.setDecimalPlaces(decimalPlaces);
			}
			// getSelectedItem returns null when nothing is selected, so the stored unit is kept.
			Unit unit = (Unit) spinnerUnit.getSelectedItem();
			if (unit != null) {
				settings.setUnit(unit);
			}
			// Persists the changes before export reads the same object.
			settings.store();
		}
	}

	@Override
	void onCreated() {
		// the context is missing when this fragment was not created
		// through newInstance, e.g. after being recreated by the system
		if (context == null) {
			dismiss();
		}

		// restore and onItemSelected use the spinners and unitsAdapter assigned below.
		findViewById(R.id.button_export).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);

		spinnerUnit = (Spinner) findViewById(R.id.spinner_unit);
		spinnerUnit.setOnItemSelectedListener(this);
		spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);

		List<Unit> units = new ArrayList<Unit>();
		// Copies Unit.values into a list that backs the adapter.
		units.addAll(Arrays.asList(Unit.values(getActivity())));
		unitsAdapter = new ArrayAdapter<Unit>(getActivity(), android.R.layout.simple_spinner_item, units);
		unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUnit.setAdapter(unitsAdapter);
	}
}
