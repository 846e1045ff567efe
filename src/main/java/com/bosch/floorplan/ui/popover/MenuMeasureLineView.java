/*
 * Binds a single value field to the selected measure line: the field's default is the drawn line
 * length and its value is the stored measurement. Each clear or enter writes the value back to the
 * line and closes the popup.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.MeasureLineModel;

/**
 * Popup menu for selected measurement/annotation lines (MeasureLineModel). Allows editing the length in a value field.
 */
public class MenuMeasureLineView extends MenuValueView {

	private MenuValueField	valueField;

	public MenuMeasureLineView(Context context) {
		super(context, context.getString(R.string.measurement));
	}

	@Override
	public void onActionClear(MenuValueField valueField) {
		super.onActionClear(valueField);
		// Stores whatever value the field holds after the base clear has run.
		getSelectedMeasureLine().setMeasureLength((float) valueField.getValueInMM());
		hidePopup();
	}

	@Override
	public void onActionEnter(MenuValueField valueField) {
		super.onActionEnter(valueField);

		// Entering exactly the drawn length is stored as 0. For example, a line drawn at 1500 with
		// 1500 entered saves 0.
		if (valueField.getValueInMM() == valueField.getDefaultValueInMM()) {
			// disable calculation if entering the original line length
			valueField.setValueInMM(0);
		}
		getSelectedMeasureLine().setMeasureLength((float) valueField.getValueInMM());
		hidePopup();
	}

	@Override
	public void setSelectedMeasureLine(MeasureLineModel measureLine) {
		super.setSelectedMeasureLine(measureLine);
		valueField.setDefaultValueInMM(measureLine.getLineLength());
		valueField.setValueInMM(measureLine.getMeasureLength());
		// Selecting a line opens the field for input at once, unless an edit is already in
		// progress.
		if (!isEditing()) {
			onBoxTab(valueField);
		}
		valueField.setEnabled(true);
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
		valueField = addValueField(context.getString(R.string.value), "value");
	}

	/**
	 * Only the keyboard input is cleared here; the input container stays visible because
	 * showInputContainer ignores its argument.
	 */
	@Override
	protected void onEndEditing() {
		numericKeyboard.clear();
	}

	@Override
	protected void showInputContainer(boolean enable) {
		inputContainer.setVisibility(View.VISIBLE);
	}

}
