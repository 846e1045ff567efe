/*
 * Edits the height of one wall side through a single value field that stays in edit mode, with the
 * keyboard always visible. onCreate adds that field, sets the default wall height as its default
 * and opens it for editing right away. Entering writes the value to the wall side and closes the
 * popup, and a value equal to the default height is stored and shown as 0.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.WallSideModel;

public class MenuWallHeightView extends MenuValueView {

    private MenuValueField valueField;

    /**
     * setSelectedWallSide may run before onCreate has made the field, so it checks for null, and
     * onCreate applies the wall side again.
     */
    public MenuWallHeightView(Context context, WallSideModel _selectedWallSide) {
        super(context, context.getString(R.string.measurement));
        setSelectedWallSide(_selectedWallSide);
    }

    /**
     * Zeroes the field through the base class and stores 0 as the height. Because onEndEditing
     * here only clears the keyboard, the field remains the edited one.
     */
    @Override
    public void onActionClear(MenuValueField activeField) {
        super.onActionClear(activeField);
        getSelectedWallSide().setMeasureHeight(activeField.getValueInMM());
        valueField.setEditing(true);
    }

    @Override
    public void onActionEnter(MenuValueField activeField) {
        super.onActionEnter(activeField);
        // A field left at its default, for example constWallSideHeight, is saved as 0, just as
        // setSelectedWallSide shows it.
        if (activeField.getValueInMM() == activeField.getDefaultValueInMM()) {
            activeField.setValueInMM(0);
        }
        getSelectedWallSide().setMeasureHeight(activeField.getValueInMM());
        hidePopup();
    }

    /**
     * Loads the wall side's height into the field, showing the default height as 0, and keeps the
     * field enabled and editing.
     */
    @Override
    public void setSelectedWallSide(WallSideModel _selectedWallSide) {
        super.setSelectedWallSide(_selectedWallSide);
        if (valueField != null) {
            if (_selectedWallSide != null) {
                double wallHeight = _selectedWallSide.getMeasureHeight();
                if (wallHeight == valueField.getDefaultValueInMM()) wallHeight = 0;
                valueField.setValueInMM(wallHeight);
            }
            valueField.setEnabled(true);
            valueField.setEditing(true);
        }
    }

    protected void onCreate(Context context) {
        super.onCreate(context);
        // As the first field this gets index 1, so startEditing(1) below opens it straight away.
        valueField = addValueField(context.getString(R.string.value), "value");
        valueField.setDefaultValueInMM(WallSideModel.constWallSideHeight);
        if (getSelectedWallSide() != null) {
            setSelectedWallSide(getSelectedWallSide());
        }
        startEditing(1);
    }

    /**
     * Replaces the base behaviour: nothing moves back and editingField is not cleared, so only the
     * keyboard input is reset.
     */
    @Override
    protected void onEndEditing() {
        numericKeyboard.clear();
    }

    /**
     * Keeps the panel visible whatever show asks for.
     */
    @Override
    protected void showInputContainer(boolean show) {
        inputContainer.setVisibility(View.VISIBLE);
    }
}
