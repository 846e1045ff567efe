/*
 * Edits app-wide preferences (language, measuring unit, decimal places, default wall thickness,
 * snapping, demo measures and copying measures to parallel walls) and also offers device
 * connection and data export. onCreated finds the views and fills the language and unit spinners,
 * onResume copies the stored AppSettings into them through restore, Save writes them back through
 * store before dismissing, and Cancel only dismisses. Wall thickness is kept in millimetres
 * together with the text last written to the field and that text's unit, so untouched text is not
 * re-parsed and a unit or decimals change reformats the same millimetre value. Export opens an
 * export dialog or an info dialog depending on which of two packages is installed, and
 * isExportPopUpOpen records whether one of them is open.
 */
package com.bosch.floorplan.ui.fragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.AppLanguage;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.settings.ApplicationSetting;
import com.bosch.floorplan.ui.utils.DataExportUtil;
import com.bosch.floorplan.ui.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsDialogFragment extends AbstractDialogFragment implements View.OnClickListener,
		TextWatcher, AdapterView.OnItemSelectedListener, ExportDataDialogFragment.ExportDataDialogDialogListener,
		ExportDataDialogInfoFragment.ExportInfoDialogListener {

	/**
	 * Millimetre range that getWallThicknessInMilimeter clamps to; as non-static finals they are
	 * per-instance fields.
	 */
	public final int WALL_THICKNESS_MAX_MM = 1000;

	public final int WALL_THICKNESS_MIN_MM = 10;

	protected static final String KEY_TITLE = "title";

	/**
	 * Set only through newInstance; onCreated dismisses the dialog when it is null.
	 */
	protected Context mContext;
	private Switch switchSnapToGrid;
	private Switch switchSnapToAngle;
	private Spinner spinnerLanguage;
	private Spinner spinnerDecimals;
	private EditText editWallThickness;
	private TextView unitHint;
	/**
	 * Last millimetre value passed to setWallThicknessForUnit; it is returned unchanged while the
	 * field still shows wallThicknessStr.
	 */
	private float wallThickness;
	/**
	 * Exact text last written to the field; comparing against it shows whether the user has typed
	 * since then.
	 */
	private String wallThicknessStr;
	/**
	 * Unit of the text this dialog last wrote to the field.
	 */
	private Unit wallThicknessUnit;
	/**
	 * Cast to TextView in setWallThicknessUnitHint, where it mirrors the field text with two
	 * leading spaces.
	 */
	private View unitSpacer;
	private Spinner spinnerUnit;
	private ArrayAdapter<Unit> unitsAdapter;
	private AppSettings appSettings;
	private ProjectModel currentProject;
	private Switch switchShowWizard;
	/**
	 * Language read by restore; store restarts the activity only when the selected language
	 * differs from it.
	 */
	private AppLanguage originalLanguage;
	private Switch switchCopyMeasures;

	/**
	 * The same list backs the language adapter, so the indexes restore looks up here match spinner
	 * positions.
	 */
	private final List<AppLanguage> languages = new ArrayList<AppLanguage>();

	// Whether an export dialog is currently open
	public boolean isExportPopUpOpen = false;

	/**
	 * Unlike the region dialog, context must be non-null because the title is read from it at
	 * once; a null currentProject makes the export button show a toast instead.
	 */
	public static SettingsDialogFragment newInstance(final Context context, final ProjectModel currentProject) {
		final SettingsDialogFragment frag = new SettingsDialogFragment();
		final Bundle args = new Bundle();
		args.putString(KEY_TITLE, context.getString(R.string.settings));
		args.putInt("content", R.layout.fragment_dialog_settings);
		frag.mContext = context;
		frag.currentProject = currentProject;
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void afterTextChanged(final Editable editable) {
		setWallThicknessUnitHint(getUnit());
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onClick(final View v) {
		editWallThickness.clearFocus();
		switch (v.getId()) {
		case R.id.button_save:
			// store runs before dismiss and also restarts the host activity if the language
			// changed.
			store();
			dismiss();
			break;
		case R.id.button_cancel:
			dismiss();
			break;
		case R.id.button_connect:
			// This dialog is dismissed first, then the connection dialog opens in manual mode on
			// the same fragment manager.
			dismiss();
			final ConnectionDialogFragment dialog = ConnectionDialogFragment.newInstance(getActivity(),
					ConnectionDialogFragment.MODE_MANUAL);
			dialog.show(getFragmentManager(), dialog.getClass().getName());
			break;
		case R.id.button_export_data:
			onExportData();
			break;
		default:
			break;
		}

	}

	// Export button action over here
	private void onExportData() {
		if (currentProject == null) {
			Toast.makeText(getActivity(), getString(R.string.no_data_export), Toast.LENGTH_SHORT).show();
		} else {
			displayDataExportDialog();
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		// The millimetre value is read using the old unit before the field is rewritten in the new
		// unit. The decimals list is then rebuilt for the new unit's maximum and the old selection
		// is clamped to it: with position 3 selected and a maximum of 2, the list becomes 0, 1, 2
		// and position 2 is chosen.
		if (parent == spinnerUnit) {
			final float wallThickness = getWallThicknessInMilimeter();
			final Unit unit = unitsAdapter.getItem(position);
			setWallThicknessForUnit(wallThickness, unit);
			final int pos = Math.min(unit.getMaxDecimalPlaces(), spinnerDecimals.getSelectedItemPosition());
			spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
			spinnerDecimals.setSelection(pos);
		} else if (parent == spinnerDecimals) {
			// Reformats the same millimetre value in the current unit, which also converts and
			// clamps any typed text.
			final float wallThickness = getWallThicknessInMilimeter();
			setWallThicknessForUnit(wallThickness, getUnit());
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		// With nothing selected, the hint falls back to mm.
		setWallThicknessUnitHint(Unit.mm);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so stored values overwrite unsaved edits whenever the dialog
		// returns to the foreground.
		restore();
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		super.show(manager, tag);
	}

	private int getDecimalPlaces() {
		// The position equals the number of decimals because the adapter lists 0 up to the maximum
		// in order.
		return spinnerDecimals.getSelectedItemPosition();
	}

	private SpinnerAdapter getDecimalsAdapter(final int maxDecimalPlaces) {
		// Holds maxDecimalPlaces + 1 entries, "0" through the maximum; a maximum of 3 gives 0, 1,
		// 2, 3.
		final List<CharSequence> list = new ArrayList<CharSequence>();

		for (int i = 0; i <= maxDecimalPlaces; i++) {
			list.add(String.valueOf(i));
		}

		final ArrayAdapter<CharSequence> adapterDecimals = new ArrayAdapter<CharSequence>(getActivity(),
				android.R.layout.simple_spinner_item, list);
		adapterDecimals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapterDecimals;
	}

	private Unit getUnit() {
		// A negative position means nothing is selected, so the default unit name from
		// ApplicationSetting is parsed instead.
		final int position = spinnerUnit.getSelectedItemPosition();
		return position >= 0 ? unitsAdapter.getItem(position) : Unit
				.parseName(ApplicationSetting.UNIT_KEY.getStringDefault());

	}

	private float getWallThicknessInMilimeter() {
		// Reuses the cached millimetre value while the field text matches the last written text,
		// which avoids rounding from the five-decimal format. Otherwise the text is parsed and
		// divided by the factor of the unit it was written in, or of the selected unit if none is
		// recorded; with a factor of 0.1, the text 25 gives 250 mm.
		final String wallThicknessStr = editWallThickness.getText().toString();
		float wallThickness = this.wallThickness;
		if (!wallThicknessStr.equals(this.wallThicknessStr)) {
			// Parse text again
			final float wallThicknessValue = JsonUtils.getFloat(wallThicknessStr);
			wallThickness = (float) (wallThicknessValue / AppSettings.getUnitFactor(
					wallThicknessUnit != null ? wallThicknessUnit : getUnit()));
		}
		// Out-of-range values are clamped and written back in the selected unit: 5 becomes 10 and
		// 1500 becomes 1000.
		if (wallThickness > WALL_THICKNESS_MAX_MM || wallThickness < WALL_THICKNESS_MIN_MM) {
			wallThickness = Math.max(WALL_THICKNESS_MIN_MM, Math.min(wallThickness,
					WALL_THICKNESS_MAX_MM));
			setWallThicknessForUnit(wallThickness, getUnit());
		}
		return wallThickness;
	}

	private void restore() {
		// Does nothing while appSettings is null. Language and unit are selected only when found
		// in their lists; the thickness is then written in the stored unit.
		if (appSettings != null) {
			originalLanguage = AppLanguage.fromString(appSettings.getLanguageKey());
			if (originalLanguage != null) {
				final int selectedLanguageIndex = languages.indexOf(originalLanguage);
				if (selectedLanguageIndex > -1) {
					spinnerLanguage.setSelection(selectedLanguageIndex);
				}
			}

			final Unit unit = appSettings.getUnit();
			if (unit != null) {
				final int selectedUnitIndex = unitsAdapter.getPosition(unit);
				if (selectedUnitIndex > -1) {
					spinnerUnit.setSelection(selectedUnitIndex);
				}
			}
			setWallThicknessForUnit(appSettings.getWallThickness(), unit);
			// Stored places are clamped to the unit's maximum: 4 places with a maximum of 2
			// selects position 2.
			final int position = Math.min(unit.getMaxDecimalPlaces(), appSettings.getDecimalPlaces());

			if (getDecimalsAdapter(unit.getMaxDecimalPlaces()) != null) {
				spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
				spinnerDecimals.setSelection(position);
			}

			switchSnapToAngle.setChecked(appSettings.isSnapToAngle());
			switchSnapToGrid.setChecked(appSettings.isSnapToGrid());
			switchShowWizard.setChecked(appSettings.isShowDemoMeasure());
			switchCopyMeasures.setChecked(appSettings.useMeasuresForSameParallelWallLength());
		}
	}

	private void setWallThicknessForUnit(final float wallThickness, final Unit unit) {
		// The three cached fields are set together so that a later read of unchanged text returns
		// exactly this value; the text always uses five decimals, whatever the decimals spinner
		// shows.
		this.wallThickness = wallThickness;
		wallThicknessUnit = unit;
		wallThicknessStr = AppSettings.getFormattedUnitValue(Locale.getDefault(), wallThickness, unit, 5, false);
		editWallThickness.setText(wallThicknessStr);
		setWallThicknessUnitHint(unit);
	}

	private void setWallThicknessUnitHint(final Unit unit) {
		unitHint.setVisibility(View.VISIBLE);
		((TextView) unitSpacer).setText("  " + editWallThickness.getText());
		// The label shows the enum constant's name.
		unitHint.setText(unit.name());
	}

	private void store() {
		// Skipped entirely when appSettings is null; the thickness read here parses and clamps any
		// typed text.
		if (appSettings != null) {
			appSettings.setDecimalPlaces(getDecimalPlaces());

			final Unit unit = (Unit) spinnerUnit.getSelectedItem();
			if (unit != null) {
				appSettings.setUnit(unit);
			}

			appSettings.setWallThickness(getWallThicknessInMilimeter());
			appSettings.setSnapToAngle(switchSnapToAngle.isChecked());
			appSettings.setSnapToGrid(switchSnapToGrid.isChecked());
			appSettings.setShowDemoMeasure(switchShowWizard.isChecked());
			// Enabling demo measures also turns off saving the connected device.
			if (appSettings.isShowDemoMeasure()) {
				appSettings.setSaveConnectedDevice(false);
			}

			appSettings.setMeasuresForSameParallelWallLength(switchCopyMeasures.isChecked());

			// The stored language key is the enum constant's name.
			final String selectedLanguage = ((AppLanguage) spinnerLanguage.getSelectedItem()).name();
			appSettings.setLanguageKey(selectedLanguage);

			// A changed language relaunches the host activity with its own intent and finishes the
			// old one with a fade transition.
			if (!spinnerLanguage.getSelectedItem().equals(originalLanguage)) {
				final Intent intent = getActivity().getIntent();
				startActivity(intent);
				getActivity().finish();
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}

	@SuppressWarnings("unused")
	private void restartActivity() {
		final Intent intent = getActivity().getIntent();
		getActivity().overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	void onCreated() {
		if (mContext == null) {
			dismiss();
		}

		// Every other method uses these settings and the views found below, so this must run
		// before restore or store.
		appSettings = FloorPlanApp.getSettingsManager(getActivity()).getAppSettings();

		spinnerLanguage = (Spinner) findViewById(R.id.spinner_language);
		spinnerLanguage.setOnItemSelectedListener(this);

		spinnerUnit = (Spinner) findViewById(R.id.spinner_unit);
		spinnerUnit.setOnItemSelectedListener(this);

		spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);
		spinnerDecimals.setOnItemSelectedListener(this);

		editWallThickness = (EditText) findViewById(R.id.edittext_wall_thickness);
		editWallThickness.addTextChangedListener(this);

		unitSpacer = findViewById(R.id.spacer_wall_thickness);
		unitHint = (TextView) findViewById(R.id.hint_wall_thickness);

		switchSnapToGrid = (Switch) findViewById(R.id.switch_snap_to_grid);
		switchSnapToGrid.setOnClickListener(this);

		switchSnapToAngle = (Switch) findViewById(R.id.switch_angle);
		switchSnapToAngle.setOnClickListener(this);

		switchShowWizard = (Switch) findViewById(R.id.switch_wizard);
		switchShowWizard.setOnClickListener(this);

		switchCopyMeasures = (Switch) findViewById(R.id.switch_copy_measures);
		switchCopyMeasures.setOnClickListener(this);

		findViewById(R.id.button_connect).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		findViewById(R.id.button_export_data).setOnClickListener(this);

		for (final AppLanguage appLang: AppLanguage.values()) {
			languages.add(appLang.setContext(getActivity(), appSettings.getLocale()));
		}

		Collections.sort(languages);

		final ArrayAdapter<AppLanguage> adapterLanguage = new ArrayAdapter<AppLanguage>(getActivity(),
				android.R.layout.simple_spinner_item, languages);
		adapterLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage.setAdapter(adapterLanguage);

		final List<Unit> units = new ArrayList<Unit>();
		// The units come from a context-taking Unit.values overload and are copied into a list for
		// the adapter.
		units.addAll(Arrays.asList(Unit.values(getActivity())));
		unitsAdapter = new ArrayAdapter<Unit>(getActivity(), android.R.layout.simple_spinner_item, units);
		unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUnit.setAdapter(unitsAdapter);

	}

	// Shows the export dialog for an installed app, otherwise the export info dialog
	private void displayDataExportDialog() {
		if (DataExportUtil.isPackageInstalled("com.bosch.measuringmaster", getActivity())) {
			showExportDialogFragment(true, true);
		} else if (DataExportUtil.isPackageInstalled("com.bosch.boschmeasureon", getActivity())) {
			showExportDialogFragment(true, false);
		} else {
			showSelectRegionDialogFragment();
		}
	}

	/**
	 * Showing the Export Dialog fragment for the installed app
	 * 
	 * @param isAppInstalled
	 * @param isMM
	 */
	private void showExportDialogFragment(final Boolean isAppInstalled, final Boolean isMM) {
		// Set before showing; the export and dismiss callbacks clear it.
		isExportPopUpOpen = true;
		final ExportDataDialogFragment dialog = ExportDataDialogFragment.newInstance(
				getActivity(), isAppInstalled, isMM);
		final String tag = ExportDataDialogFragment.class.getName();
		dialog.setListener(this);
		dialog.show(getFragmentManager(), tag);
	}

	/**
	 * Showing the export info Dialog fragment
	 */
	private void showSelectRegionDialogFragment() {
		isExportPopUpOpen = true;
		// Shows ExportDataDialogInfoFragment with this fragment as its listener.
		final ExportDataDialogInfoFragment dialog = ExportDataDialogInfoFragment.newInstance(getActivity());
		final String tag = ExportDataDialogInfoFragment.class.getName();
		dialog.setListener(this);
		dialog.show(getFragmentManager(), tag);
	}

	@Override
	public void onExport() {
		isExportPopUpOpen = false;
		if (getActivity() != null) {
			if (DataExportUtil.isPackageInstalled("com.bosch.measuringmaster", getActivity())) {
				DataExportUtil.launchMMApp(getActivity(), "com.bosch.measuringmaster");
			} else if (DataExportUtil.isPackageInstalled("com.bosch.boschmeasureon", getActivity())) {
				DataExportUtil.launchMMApp(getActivity(), "com.bosch.boschmeasureon");
			}

		}

	}

	@Override
	public void onExportAppResume() {
		// Runs the routing again only while an export dialog is marked open, so the dialog shown
		// matches the packages installed now.
		if (isExportPopUpOpen && getActivity() != null) {
			displayDataExportDialog();
		}
	}

	@Override
	public void onExportInfoDialogDismiss() {
		// Both dismiss callbacks only clear the flag.
		isExportPopUpOpen = false;
	}

	@Override
	public void onExportDialogDismiss() {
		isExportPopUpOpen = false;

	}
}
