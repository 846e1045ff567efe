/*
 * Popover menu whose width and height fields edit the measured size of the selected wall object,
 * in millimetres. Selecting an object loads its nominal size as each field's default and its
 * measured size as the value. Clearing or entering a field writes that field's value back to the
 * object. Energy objects get disabled fields and are never written.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.model.WallObjectModel;

public class MenuDimensionView extends MenuValueView {
	private MenuValueField heightField;
	private MenuValueField widthField;
	
	@Override
	public void onActionClear(MenuValueField field) {
		super.onActionClear(field);
		setValueOfField(field);
	}
	
	@Override
	public void onActionEnter(MenuValueField field) {
		super.onActionEnter(field);
		setValueOfField(field);
	}

	public MenuDimensionView(Context context) {
		super(context, context.getString(R.string.dimensions));
	}
	
	@Override
	public void setSelectedWallObject(WallObjectModel wallObject) {
		super.setSelectedWallObject(wallObject);
		
		// True for every type except Energy, so the fields are enabled only for non-Energy
		// objects.
		boolean isEnergy = wallObject.getObjectType() != WallObjectType.Energy;
		
		widthField.setEnabled(isEnergy);
		heightField.setEnabled(isEnergy);
		
		widthField.setDefaultValueInMM(wallObject.getWidth());
		widthField.setValueInMM(wallObject.getMeasureWidth());
		heightField.setDefaultValueInMM(wallObject.getHeight());
		heightField.setValueInMM(wallObject.getMeasureHeight());
	}
	
	private void setValueOfField(MenuValueField field) {
		if (getSelectedWallObject().getObjectType() != WallObjectType.Energy) {
			// Fields are matched by identity against the two fields created in onCreate.
			if (field == widthField) {
				getSelectedWallObject().setMeasureWidth((float)field.getValueInMM());
			} else if (field == heightField) {
				getSelectedWallObject().setMeasureHeight((float)field.getValueInMM());
			}
		}
	}
	
	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
		// heightField and widthField must stay without initializers: if onCreate runs from a
		// superclass constructor, as MenuItemView's does, an initializer would reset them
		// afterwards.
		widthField = addValueField(context.getString(R.string.width), "width"); //$NON-NLS-1$
		heightField = addValueField(context.getString(R.string.height), "height"); //$NON-NLS-1$
	}
}
