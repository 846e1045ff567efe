/*
 * Edits the two measured lengths of a selected wall, one for each wall side, in a popover built
 * around a wall drawing with a value field on either side. setSelectedWall loads each field: its
 * default comes from the side's own length, and its value and lock state come from the wall's
 * stored measurement. Entering or clearing a value goes through onSetValueOfField, which writes to
 * the plan or the wall and then notifies the delegate. The lock buttons toggle a per-side lock.
 * The field references are assigned in onCreate, so every other method relies on it having run.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.Converter;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.utils.Animations;
import com.bosch.floorplan.ui.widgets.CenterableWidget;

public class MenuLengthView extends MenuWallView {

	private MenuDrawWallView	drawWallView;

	private MenuValueField		length1Field;

	private MenuValueField		length2Field;

	private TextView			unitLabel;

	private PlanModel			plan;

	private MenuLengthDelegate	delegate;

	public MenuLengthView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuLengthView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor that supplies the plan and delegate. The two layout constructors leave both
	 * null, and in that case onSetValueOfField writes nothing and no delegate is notified.
	 */
	public MenuLengthView(final Context context, final PlanModel plan,
			final MenuLengthDelegate delegate) {
		super(context, context.getString(R.string.wall_length));
		this.plan = plan;
		this.delegate = delegate;
	}

	public void onActionClear(final MenuValueField activeField) {
		super.onActionClear(activeField);
		onSetValueOfField(activeField);
	}

	public void onActionEnter(final MenuValueField activeField) {
		super.onActionEnter(activeField);
		onSetValueOfField(activeField);
	}

	/**
	 * Unlocking only clears the flag. Locking writes a length through the plan: the stored
	 * measured length, or the side's own length when none is stored. For example, a measured
	 * length of 0 and a default of 3200 gives setMeasureLength(3200f, wall, true). If both are 0,
	 * nothing is written. The button's state is then read back from the wall, so it shows whatever
	 * the model now holds.
	 */
	public void onActionLock1() {
		if (getSelectedWall().isMeasureLock1()) {
			getSelectedWall().setMeasureLock1(false);
		}
		else {
			// use current measured length or fallback to default value
			double measureLength = getSelectedWall().getMeasureLength1();
			if (measureLength <= 0) {
				measureLength = length1Field.getDefaultValueInMM();
			}
			if (measureLength > 0) {
				plan.setMeasureLength((float) measureLength, getSelectedWall(),
						true);
				length1Field.setValueInMM(getSelectedWall().getMeasureLength1());
			}
		}
		final boolean locked = getSelectedWall().isMeasureLock1();
		length1Field.setLocked(locked);
	}

	/**
	 * Same as onActionLock1 for the second side; passing false to setMeasureLength selects that
	 * side.
	 */
	public void onActionLock2() {
		if (getSelectedWall().isMeasureLock2()) {
			getSelectedWall().setMeasureLock2(false);
		}
		else {
			// use current measured length or fallback to default value
			double measureLength = getSelectedWall().getMeasureLength2();
			if (measureLength <= 0) {
				measureLength = length2Field.getDefaultValueInMM();
			}
			if (measureLength > 0) {
				plan.setMeasureLength((float) measureLength, getSelectedWall(),
						false);
				length2Field.setValueInMM(getSelectedWall().getMeasureLength2());
			}
		}
		final boolean locked = getSelectedWall().isMeasureLock2();
		length2Field.setLocked(locked);
	}

	public void onSettingsChanged(final AppSettings appSettings) {
		super.onSettingsChanged(appSettings);

		// Both fields share one unit label, which takes its unit from the first field.
		final Converter unit = length1Field.getUnit();
		unitLabel.setText(unit.getShortName(getContext()));
	}

	public void setSelectedWall(final WallModel selectedWall) {
		super.setSelectedWall(selectedWall);
		// A null wall skips loading the fields, but the null is still passed on to the wall
		// drawing.
		if (selectedWall != null) {
			length1Field.setDefaultValueInMM(selectedWall
					.getWallSideLength(WallSideSelection.First));
			length1Field.setValueInMM(selectedWall.getMeasureLength1());
			length1Field.setLocked(selectedWall.isMeasureLock1());

			length2Field.setDefaultValueInMM(selectedWall
					.getWallSideLength(WallSideSelection.Second));
			length2Field.setValueInMM(selectedWall.getMeasureLength2());
			length2Field.setLocked(selectedWall.isMeasureLock2());

			final Converter unit = length1Field.getUnit();
			unitLabel.setText(unit.getShortName(getContext()));
		}

		drawWallView.setSelectedWall(selectedWall);
	}

	private void delegateOnMeasureLengthChanged(final boolean resizePlan) {
		if (delegate != null) {
			delegate.onMeasureLengthChanged(resizePlan);
		}
	}

	protected CenterableWidget getCenterWidget() {
		return drawWallView;
	}

	protected CenterableWidget getSateliteWidget1() {
		return length1Field;
	}

	protected CenterableWidget getSateliteWidget2() {
		return length2Field;
	}

	protected void onCreate(final Context context) {
		super.onCreate(context);

		// The layout is inflated into the container provided by the base view, before the
		// findViewById lookups below.
		inflate(getContext(), R.layout.popover_menu_length,
				getValuesContainer());

		drawWallView = (MenuDrawWallView) findViewById(R.id.drawWallView);
		length1Field = (MenuValueField) findViewById(R.id.length1Field);
		length2Field = (MenuValueField) findViewById(R.id.length2Field);
		unitLabel = (TextView) findViewById(R.id.unitLabelLength);

		// Both fields get the same title; only the keys "length1" and "length2" tell them apart.
		final String title = getContext().getString(R.string.length);
		addValueField(length1Field, title, "length1");
		addValueField(length2Field, title, "length2");

		// The lock buttons are visible from the start; onStartEditing hides only the one on the
		// field being edited.
		length1Field.getLockButton().setVisibility(View.VISIBLE);
		length1Field.getLockButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(final View v) {
						onActionLock1();
					}
				});

		length2Field.getLockButton().setVisibility(View.VISIBLE);
		length2Field.getLockButton().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(final View v) {
						onActionLock2();
					}
				});

		// Leaves the freshly built view in its non-editing state.
		endEditing();
	}

	protected void onDetachedFromWindow() {
		// onStartEditing fades these two views to invisible, so they are made visible again here;
		// otherwise a reattached view could start with them hidden.
		drawWallView.setVisibility(View.VISIBLE);
		unitLabel.setVisibility(View.VISIBLE);
		super.onDetachedFromWindow();
	}

	/**
	 * Undoes onStartEditing: field titles and unit labels are hidden, the lock buttons come back,
	 * and the drawing and shared unit label fade in.
	 */
	protected void onEndEditing() {
		for (final MenuValueField valueField : getValueFields()) {
			valueField.getTitleLabel().setVisibility(View.GONE);
			valueField.getUnitLabel().setVisibility(View.GONE);
			valueField.getLockButton().setVisibility(View.VISIBLE);
		}
		Animations.fadeView(drawWallView, View.VISIBLE);
		Animations.fadeView(unitLabel, View.VISIBLE);

		super.onEndEditing();
	}

	protected void onSetValueOfField(final MenuValueField valueField) {
		// resizePlan is true only for a positive value entered while the plan has no wall measure
		// length. For example, entering 2500 when hasWallMeasureLength() is false gives true,
		// while entering 0 always gives false.
		if (getSelectedWall() != null && plan != null) {
			boolean resizePlan = false;
			if (valueField.getValueInMM() > 0
					&& !plan.hasWallMeasureLength()) {
				resizePlan = true;
			}

			// The fields are matched by reference, not by key.
			if (valueField == length1Field) {
				if (valueField.getValueInMM() > 0) {
					plan.setMeasureLength((float) valueField.getValueInMM(),
							getSelectedWall(), true);
				}
				else {
					// A zero or negative entry clears the stored measurement on the wall directly,
					// without going through the plan.
					getSelectedWall().setMeasureLength1(0);
				}
				// The lock state is read back after the write, so the button reflects any lock the
				// plan set.
				valueField.setLocked(getSelectedWall().isMeasureLock1());
				delegateOnMeasureLengthChanged(resizePlan);
			}
			else if (valueField == length2Field) {
				if (valueField.getValueInMM() > 0) {
					plan.setMeasureLength((float) valueField.getValueInMM(),
							getSelectedWall(), false);
				}
				else {
					getSelectedWall().setMeasureLength2(0);
				}
				valueField.setLocked(getSelectedWall().isMeasureLock2());
				delegateOnMeasureLengthChanged(resizePlan);
			}
		}
	}

	protected void onStartEditing(final int selectionIndex) {
		super.onStartEditing(selectionIndex);

		// The edited field shows its title and unit and hides its lock button; every other field
		// fades out, along with the drawing and the shared unit label.
		for (final MenuValueField valueField : getValueFields()) {
			if (valueField.getIndex() == selectionIndex) {
				Animations.fadeView(valueField.getTitleLabel(), View.VISIBLE);
				Animations.fadeView(valueField.getUnitLabel(), View.VISIBLE);
				valueField.getLockButton().setVisibility(View.GONE);
			}
			else {
				Animations.fadeView(valueField, View.INVISIBLE);
			}
		}
		Animations.fadeView(drawWallView, View.INVISIBLE);
		Animations.fadeView(unitLabel, View.INVISIBLE);
	}

	/**
	 * Callback for length changes; resizePlan carries the first-measurement flag computed in
	 * onSetValueOfField.
	 */
	public static interface MenuLengthDelegate {
		public void onMeasureLengthChanged(boolean resizePlan);
	}

}
