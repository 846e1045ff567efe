/*
 * Edits a plan object's length, width, number of stages and rotation through four value fields.
 * setSelectedPlanObject loads each field's default and current value. onActionEnter writes the
 * entered value to the object, and onActionClear writes the default back. The view listens for
 * settings changes only while it is attached to a window, and refreshes length and width when they
 * occur. Stages and rotation use custom units with a factor of 1, so their numbers pass through as
 * plain counts and degrees.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.Conversion;
import com.bosch.floorplan.model.Converter;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.settings.AppSettings;

public class MenuObjectDimensionView extends MenuValueView implements
		AppSettings.OnSettingsChangedListener {

	private final PlanModel	plan;

	private MenuValueField	lengthField;

	private MenuValueField	widthField;

	private MenuValueField	stairsField;

	private Converter		stairsConvertion;

	private MenuValueField	directionField;

	private Converter		directionConvertion;

	public MenuObjectDimensionView(final Context context, final PlanModel plan) {
		super(context, context.getString(R.string.dimensions));
		this.plan = plan;
	}

	/**
	 * Clearing restores the default on the object: length and width from the object's default
	 * size, 12 stages, and rotation 0, as set in setSelectedPlanObject.
	 */
	public void onActionClear(final MenuValueField valueField) {
		super.onActionClear(valueField);
		if (getSelectedPlanObject() != null) {
			if (valueField == lengthField) {
				getSelectedPlanObject().setMeasureLength(
						(float) valueField.getDefaultValueInMM());
			}
			else if (valueField == widthField) {
				getSelectedPlanObject().setMeasureWidth(
						(float) valueField.getDefaultValueInMM());
			}
			else if (valueField == stairsField) {
				getSelectedPlanObject().setStages(
						(int) valueField.getDefaultValueInMM());
			}
			else if (valueField == directionField) {
				getSelectedPlanObject().setDirection(
						(float) valueField.getDefaultValueInMM());
			}
		}
	}

	public void onActionEnter(final MenuValueField valueField) {
		super.onActionEnter(valueField);
		if (getSelectedPlanObject() != null) {
			if (valueField == lengthField) {
				getSelectedPlanObject().setMeasureLength(
						(float) valueField.getValueInMM());
			}
			else if (valueField == widthField) {
				getSelectedPlanObject().setMeasureWidth(
						(float) valueField.getValueInMM());
			}
			else if (valueField == stairsField) {
				// The cast to int drops any fraction, but stages are shown with 0 decimal places.
				getSelectedPlanObject().setStages(
						(int) valueField.getValueInMM());
				// The object keeps the entered value, but a value equal to the default is shown as
				// 0. For example, entering 12 stages stores 12 and the field then shows 0.
				if (valueField.getValueInMM() == valueField
						.getDefaultValueInMM()) {
					valueField.setValueInMM(0);
				}
			}
			else if (valueField == directionField) {
				getSelectedPlanObject().setDirection(
						(float) valueField.getValueInMM());
				if (valueField.getValueInMM() == valueField
						.getDefaultValueInMM()) {
					valueField.setValueInMM(0);
				}
			}
		}
	}

	public void onSettingsChanged(final AppSettings appSettings) {
		super.onSettingsChanged(appSettings);
		// Only length and width are reloaded here; stages and rotation are left untouched.
		if (getSelectedPlanObject() != null) {
			lengthField.setDefaultValueInMM(getSelectedPlanObject()
					.getDefaultSize().getHeight());
			widthField.setDefaultValueInMM(getSelectedPlanObject()
					.getDefaultSize().getWidth());

			lengthField.setValueInMM(getSelectedPlanObject().getMeasureLength());
			widthField.setValueInMM(getSelectedPlanObject().getMeasureWidth());
		}
	}

	public void setSelectedPlanObject(final PlanObjectModel selectedPlanObject) {
		super.setSelectedPlanObject(selectedPlanObject);
		if (getSelectedPlanObject() != null) {
			lengthField.setDefaultValueInMM(getSelectedPlanObject()
					.getDefaultSize().getHeight());
			lengthField.setValueInMM(getSelectedPlanObject().getMeasureLength());

			widthField.setDefaultValueInMM(getSelectedPlanObject()
					.getDefaultSize().getWidth());
			widthField.setValueInMM(getSelectedPlanObject().getMeasureWidth());

			// 12 is the stage default. An object with 12 stages shows 0, while one with 8 shows 8.
			stairsField.setDefaultValueInMM(12);
			if (getSelectedPlanObject().getStages() != stairsField
					.getDefaultValueInMM()) {
				stairsField.setValueInMM(getSelectedPlanObject().getStages());
			}
			else {
				stairsField.setValueInMM(0);
			}

			// A rotation of 0 is the default, so both branches show 0 for an unrotated object.
			directionField.setDefaultValueInMM(0);
			if (getSelectedPlanObject().getDirection() != directionField
					.getDefaultValueInMM()) {
				directionField
						.setValueInMM(getSelectedPlanObject().getDirection());
			}
			else {
				directionField.setValueInMM(0);
			}
		}
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered here and removed in onDetachedFromWindow, so settings callbacks arrive only
		// while the view is attached.
		appSettings.addOnSettingsChangedListener(this);
	}

	protected void onCreate(final Context context) {
		super.onCreate(context);

		lengthField = addValueField(context.getString(R.string.length),
				"length");
		// The length and width ranges come from the constants in AppSettings.
		lengthField.setMinValueInMM(AppSettings.constObjectLengthMin);
		lengthField.setMaxValueInMM(AppSettings.constObjectLengthMax);
		widthField = addValueField(context.getString(R.string.width), "width");
		widthField.setMinValueInMM(AppSettings.constObjectWidthMin);
		widthField.setMaxValueInMM(AppSettings.constObjectWidthMax);

		stairsField = addValueField(context.getString(R.string.stages),
				"stages");
		stairsField.setMinValueInMM(1);
		stairsField.setMaxValueInMM(20);
		// Empty unit name with factor 1, so the stage count is entered as a raw number with no
		// conversion.
		stairsConvertion = new Conversion("", 1f);
		stairsField.setCustomUnit(stairsConvertion);
		stairsField.setCustomDecimalPlaces(0);

		stairsField.setSupportMeasureValues(false);

		directionField = addValueField(context.getString(R.string.rotate),
				"rotate");
		// Rotation is limited to 0–360, shown with a degree sign and one decimal place.
		directionField.setMinValueInMM(0);
		directionField.setMaxValueInMM(360);
		directionConvertion = new Conversion("\u00b0", 1f);
		directionField.setCustomUnit(directionConvertion);
		directionField.setCustomDecimalPlaces(1);
		directionField.setSupportMeasureValues(false);
	}

	protected void onDetachedFromWindow() {
		appSettings.removeOnSettingsChangedListener(this);
		super.onDetachedFromWindow();
	}

}
