/*
 * Edits where a wall object sits on its wall side through four distance fields: left, right, top
 * and bottom. Each field's default is derived from the object's rectangle in wall-side
 * coordinates, and its value comes from the measurements stored on the wall side. Enter and clear
 * write the value back through the wallSideModel setters. For doors the bottom field is disabled
 * and any value entered in it is ignored.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.graphics.RectF;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;

public class MenuPositionView extends MenuValueView {

	private MenuValueField		leftField;

	private MenuValueField		topField;

	private MenuValueField		bottomField;

	private MenuValueField		rightField;

	private final WallSideModel	wallSideModel;

	public MenuPositionView(final Context context,
			final WallSideModel wallSideModel) {
		super(context, context.getString(R.string.position));
		this.wallSideModel = wallSideModel;
	}

	public void onActionClear(final MenuValueField valueField) {
		super.onActionClear(valueField);
		setValueOfField(valueField);
	}

	public void onActionEnter(final MenuValueField valueField) {
		super.onActionEnter(valueField);
		setValueOfField(valueField);
	}

	public void setSelectedWallObject(final WallObjectModel wallObject) {
		super.setSelectedWallObject(wallObject);
		final RectF rect;
		// Energy objects are treated as a point: a zero-size rectangle at their position.
		if (wallObject.getObjectType() == WallObjectType.Energy) {
			final CGPoint p = wallSideModel.positionFromObject(wallObject);
			rect = new RectF(p.x, p.y, p.x, p.y);
		}
		else {
			rect = wallSideModel.rectFromObject(wallObject);
		}

		final double wallHeight = wallSideModel.getMeasureHeight();
		final double wallWidth = wallSideModel.getWallSideLength();

		topField.setDefaultValueInMM(rect.top);
		topField.setValueInMM(wallSideModel.getMeasureTopFromObject(wallObject));
		// The bottom and right defaults are the space left over. For example, a wall height of
		// 2500 with top 800 and height 1200 gives a bottom of 500; a width of 4000 with left 1000
		// and width 900 gives a right of 2100.
		bottomField
				.setDefaultValueInMM(wallHeight - rect.top - rect.height());
		bottomField.setValueInMM(wallSideModel
				.getMeasureBottomFromObject(wallObject));
		// The bottom field is disabled for doors; setValueOfField also skips it for doors.
		bottomField.setEnabled(wallObject.getObjectType() != WallObjectType.Door);

		leftField.setDefaultValueInMM(rect.left);
		leftField.setValueInMM(wallSideModel.getMeasureLeftFromObject(wallObject));
		rightField.setDefaultValueInMM(wallWidth - rect.left - rect.width());
		rightField.setValueInMM(wallSideModel.getMeasureRightFromObject(wallObject));
	}

	protected void onCreate(final Context context) {
		super.onCreate(context);
		leftField = addValueField(context.getString(R.string.left), "left");
		rightField = addValueField(context.getString(R.string.right), "right");
		topField = addValueField(context.getString(R.string.top), "top");
		bottomField = addValueField(context.getString(R.string.bottom), "bottom");
	}

	private void setValueOfField(final MenuValueField valueField) {
		// Writing is skipped only when the field is the bottom field and the object is a door;
		// every other combination writes.
		if (valueField != bottomField
				|| getSelectedWallObject().getObjectType() != WallObjectType.Door) {
			if (valueField == leftField) {
				wallSideModel.setMeasureLeft(
						(float) valueField.getValueInMM(),
						getSelectedWallObject());
			}
			else if (valueField == rightField) {
				wallSideModel.setMeasureRight(
						(float) valueField.getValueInMM(),
						getSelectedWallObject());
			}
			else if (valueField == topField) {
				wallSideModel.setMeasureTop(
						(float) valueField.getValueInMM(),
						getSelectedWallObject());
			}
			else if (valueField == bottomField) {
				wallSideModel.setMeasureBottom(
						(float) valueField.getValueInMM(),
						getSelectedWallObject());
			}
		}
	}

}
