/*
 * Edits the thickness of the selected wall through a single value field. The field's default is
 * the app-wide wall thickness from AppSettings. A field value of 0 means "use the default", so the
 * field holds an explicit value only when the wall's thickness differs from that setting. Clearing
 * writes the default back with setThickness, and entering writes the typed value with
 * setWallThickness. The view listens for settings changes only while attached to a window, and
 * each change recomputes the default and the shown value the same way setSelectedWall does.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.settings.AppSettings;

public class MenuThicknessView extends MenuValueView implements AppSettings.OnSettingsChangedListener {

    // Instance variables -------------------------------------------------------------------------
    private MenuValueField thicknessField;

    // Construction -------------------------------------------------------------------------------
    public MenuThicknessView(Context context) {
        super(context, context.getString(R.string.wall_thickness));
    }

    // MenuValueList overrides --------------------------------------------------------------------
    @Override
    public void onActionClear(MenuValueField activeField) {
        // Only the thickness field is handled, and with no wall selected nothing is written to the
        // model.
        super.onActionClear(activeField);
        if (activeField == thicknessField && getSelectedWall() != null) {
            getSelectedWall().setThickness(activeField.getDefaultValueInMM());
        }
    }

    @Override
    public void onActionEnter(MenuValueField activeField) {
        super.onActionEnter(activeField);
        if (activeField == thicknessField && getSelectedWall() != null) {
            getSelectedWall().setWallThickness(activeField.getValueInMM());
        }
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
        // Example: with a default of 200 mm, a wall of 200 mm leaves the field at 0, so it shows
        // the default; a wall of 240 mm puts 240 into the field.
        thicknessField.setDefaultValueInMM(appSettings.getWallThickness());
        if (getSelectedWall() != null
                && appSettings.getWallThickness() != getSelectedWall().getWallThickness()) {
            thicknessField.setValueInMM(getSelectedWall().getWallThickness());
        } else {
            thicknessField.setValueInMM(0);
        }
    }

    @Override
    public void setSelectedWall(WallModel _selectedWall) {
        super.setSelectedWall(_selectedWall);
        // This is the same rule as onSettingsChanged, applied when a different wall is selected.
        thicknessField.setDefaultValueInMM(appSettings.getWallThickness());
        if (getSelectedWall() != null
                && appSettings.getWallThickness() != getSelectedWall().getWallThickness()) {
            thicknessField.setValueInMM(getSelectedWall().getWallThickness());
        } else {
            thicknessField.setValueInMM(0);
        }
    }

    // View overrides -----------------------------------------------------------------------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached, and onDetachedFromWindow removes it, so
        // a detached menu is not refreshed.
        appSettings.addOnSettingsChangedListener(this);
    }

    // CenterableLayout overrides -----------------------------------------------------------------
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        // Thickness field
        thicknessField = addValueField(context.getString(R.string.thickness), "thickness");
        // MenuValueField applies customDecimalPlaces only when a custom unit is set; otherwise it
        // uses the decimal places from the settings.
        thicknessField.setCustomDecimalPlaces(5);
    }

    @Override
    protected void onDetachedFromWindow() {
        appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }

}
