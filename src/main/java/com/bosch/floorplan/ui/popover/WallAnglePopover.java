/*
 * Lets the user enter a measured angle for one end of a wall through a numeric keyboard and writes
 * it back to that wall. setSelectedWallAngle must run first: it picks the start or end arc via
 * useStartAngle, seeds the field and wires the clear button. Keyboard input flows into the field's
 * display text. Enter stores the parsed value and clear stores 0.0, and both then dismiss the
 * popover.
 */
package com.bosch.floorplan.ui.popover;

import android.view.View;
import android.view.ViewGroup;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.Conversion;
import com.bosch.floorplan.model.Converter;
import com.bosch.floorplan.model.WallAngleModel;
import com.bosch.floorplan.ui.widgets.NumericKeyboard;

public class WallAnglePopover extends TitlePopover implements NumericKeyboard.OnValueChangeListener, View.OnClickListener {
    private final MenuValueField angleField;
    private final NumericKeyboard numericKeyboard;
    private final Converter conversion;

    private WallAngleModel selectedWallAngle;

    public WallAnglePopover(ViewGroup parent) {
        super(parent);

        setTitle(R.string.angle);

        View view = setContentView(R.layout.popover_angle);

        // radians to degrees
        conversion = new Conversion(R.string.angle_unit, 360.0 / (2 * Math.PI));

        angleField = (MenuValueField) view.findViewById(R.id.angleField);
        angleField.setCustomUnit(conversion);
        // Bounds are in radians, 0 to 2π, which shows as 0 to 360.
        angleField.setMaxValueInMM(2 * Math.PI);
        angleField.setMinValueInMM(0.0);

        numericKeyboard = (NumericKeyboard) view.findViewById(R.id.keyboard_numeric);
        numericKeyboard.setOnValueChangeListener(this);
    }

    public WallAngleModel getSelectedWallAngle() {
        return selectedWallAngle;
    }

    public void onActionClear(MenuValueField valueField) {
        if (selectedWallAngle.useStartAngle())
            selectedWallAngle.getWall().setMeasureStartArc(0.0);
        else
            selectedWallAngle.getWall().setMeasureEndArc(0.0);
        angleField.setValueInMM(0.0);

        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearButton) {
            onActionClear(angleField);
        }
    }

    @Override
    public void onEnter() {
        angleField.onActionEnter();
        double value = angleField.getValueInMM();
        // A value equal to the field's default, the wall's own arc, is stored as 0.0, the same
        // value the clear action writes.
        if (value == angleField.getDefaultValueInMM())
            value = 0.0;
        if (selectedWallAngle.useStartAngle())
            selectedWallAngle.getWall().setMeasureStartArc((float) value);
        else
            selectedWallAngle.getWall().setMeasureEndArc((float) value);

        // Clears the keyboard input so the next opening starts with empty text.
        numericKeyboard.clear();
        dismiss();
    }

    @Override
    public void onValueChange(String value) {
        angleField.setDisplayValue(value);
    }

    public void setSelectedWallAngle(WallAngleModel _selectedWallAngle) {
        if (selectedWallAngle != _selectedWallAngle)
            selectedWallAngle = _selectedWallAngle;
        if (selectedWallAngle != null) {
            // The default comes from getStartArc or getEndArc, and the shown value comes from the
            // measured arc of the same side, so onEnter can tell when the entered value equals the
            // wall's own arc.
            angleField.setDefaultValueInMM(selectedWallAngle.useStartAngle() ? selectedWallAngle.getWall().getStartArc() : selectedWallAngle.getWall().getEndArc());
            angleField.setValueInMM(selectedWallAngle.useStartAngle() ? selectedWallAngle.getWall().getMeasureStartArc() : selectedWallAngle.getWall().getMeasureEndArc());
            numericKeyboard.clear();
            angleField.setEditing(true);
            angleField.setOnClickListener(this);
        }
    }
}
