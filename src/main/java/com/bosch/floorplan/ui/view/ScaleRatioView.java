package com.bosch.floorplan.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.Unit;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.utils.MathUtils;

import java.text.DecimalFormat;

/**
 * The View which is showing the scale ratio for the grid view
 */
public class ScaleRatioView extends View implements AppSettings.OnSettingsChangedListener {

	// application members
	private DecimalFormat decimalFormat;

	// view members
	private float scale = 1f;
	/**
	 * Stored by setScale without a redraw; it both divides the pixel size of a unit and enlarges
	 * the ruler steps in onDraw.
	 */
	private float screenScale = 15f;
	private RectF rect;
	private Paint paintFill;
	private Paint paintText;

	/**
	 * Format a double value into a #.#### format
	 *
	 * @param  d        the double value to format
	 *
	 * @return          the formatted string
	 */
	public String fmt(double d) {
		// Created lazily. "#.####" keeps at most four decimals and drops trailing zeros, so 10
		// prints "10" and 0.01 * 3 prints "0.03".
		if (decimalFormat == null) {
			decimalFormat = new DecimalFormat("#.####");
		}
		return decimalFormat.format(d);
	}

	@Override
	public void onSettingsChanged(AppSettings appSettings) {
		invalidate();
	}

	/**
	 * Public constructor
	 */
	public ScaleRatioView(Context context) {
		super(context);

		init(context);
	}

	/**
	 * Public constructor
	 */
	public ScaleRatioView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Public constructor
	 */
	public ScaleRatioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * Broadcast by the WallView to call the scale calculation
	 *
	 * @param scaleFactor          the scale factor
	 * @param screenScaleFactor    the screen scale factor
	 */
	public void setScale(float scaleFactor, float screenScaleFactor) {
		screenScale = screenScaleFactor;

		// Only a change of scale triggers a redraw; a new screenScale alone shows up on the next
		// draw.
		if (scale != scaleFactor) {
			scale = scaleFactor;
			invalidate();
		}
	}

	// get the preferences for the scale
	private AppSettings getAppSettings() {
		// Settings are only reachable through an Activity context; any other context yields null,
		// and callers fall back to defaults.
		if (getContext() instanceof Activity) {
			return FloorPlanApp.getSettingsManager((Activity) getContext()).getAppSettings();
		}

		return null;
	}

	// ##################################################
	// View

	// initialize the basic view members and objects
	private void init(Context context) {

		// paint object for fill
		paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFill.setStyle(Paint.Style.FILL);

		// paint object for text
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextAlign(Paint.Align.CENTER);

		// tmp rect for drawing
		rect = new RectF();
	}

	// view drawing
	@Override
	protected void onDraw(Canvas canvas) {

		// get the distance unit and the short name
		AppSettings preferences = getAppSettings();
		// Without settings the ruler uses meters.
		Unit unit = (preferences != null) ? preferences.getUnit() : Unit.m;
		final String unitDisplay = unit.getShortName(getContext());

		// width of one unit of the selected distance unit on screen
		final double step1 = (scale / screenScale) * (1.0 / unit.getFactor());

		// increase scale jumps, if zoom out
		final double step2 = (screenScale / 15) * step1;

		// pick the length of one ruler step
		final double factor;
		// The ruler step shrinks in 1-2-5 steps as step2 grows. With scale 15, screenScale 15 and
		// unit factor 1, step1 = step2 = 1, so the step is 50 units at 50 px.
		if (step2 < 0.010) factor = 10000;
		else if (step2 < 0.025) factor = 5000;
		else if (step2 < 0.050) factor = 2000;
		else if (step2 < 0.100) factor = 1000;
		else if (step2 < 0.250) factor = 500;
		else if (step2 < 0.500) factor = 200;
		else if (step2 < 1.000) factor = 100;
		else if (step2 < 2.500) factor = 50;
		else if (step2 < 5.000) factor = 20;
		else if (step2 < 10.000) factor = 10;
		else if (step2 < 25.000) factor = 5;
		else if (step2 < 50.000) factor = 2;
		else if (step2 < 100.000) factor = 1;
		else if (step2 < 250.000) factor = 0.5;
		else if (step2 < 500.000) factor = 0.2;
		else if (step2 < 1000.000) factor = 0.1;
		else if (step2 < 2500.000) factor = 0.05;
		else if (step2 < 5000.000) factor = 0.02;
		else factor = 0.01;
		final double stepOneFifthMeter = step1 * factor;

		// scale tick inset on screen ~ 1px
		int const1px = 1;

		// vertical layout and scaling
		final int height = getHeight();
		final int width = getWidth();
		final int ylimit = (int) (height * 0.25f);
		// The font is capped by 60% of the height and 3.5% of the width, so it fits a short or
		// narrow bar.
		final float fontSize = Math.min(height * 0.60f, width * 0.035f);

		int rulerOffset1px = 10;
		int rulerOffset2px = 5;
		int rulerOffset3px = 2;

		// adjust the width, because of the offsets
		final int widthX = width - rulerOffset3px - rulerOffset2px - rulerOffset1px;

		// count of steps in scale ruler
		final int count = (int) (widthX / stepOneFifthMeter);

		float StepXPos = 6f;

		paintText.setTextSize(fontSize);
		paintText.setColor(Color.BLACK);
		canvas.drawText("0", StepXPos, fontSize, paintText);

		// draw translucent white box in the background
		paintFill.setColor(0xD0FFFFFF);
		// The box covers only the whole steps, so it ends exactly at the last label.
		MathUtils.CGRectMake(rect, StepXPos, height - ylimit, count * stepOneFifthMeter, ylimit);
		canvas.drawRect(rect, paintFill);

		// draw black scale lines into the box
		paintFill.setColor(Color.BLACK);
		for (int iter = 1; iter <= count; iter++) {

			// only draw each second tick
			if ((iter % 2) != 0) {
				// A 1 px inset at top and bottom keeps the black ticks inside the white box.
				MathUtils.CGRectMake(rect, StepXPos, height - ylimit + const1px, stepOneFifthMeter, ylimit - (2 * const1px));
				canvas.drawRect(rect, paintFill);
			}
			StepXPos += stepOneFifthMeter;

			// text with the scale label
			String StepStr = fmt(factor * iter) + unitDisplay;

			// Each label belongs to the end of its step, shifted 5 px left; labels sit at the top
			// and the box fills the bottom quarter.
			canvas.drawText(StepStr, StepXPos - (float) rulerOffset2px, fontSize, paintText);
		}
	}

	/**
	 * Called, if the view is shown or hidden
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		final AppSettings settings = getAppSettings();
		if (settings != null) {
			// The listener is only registered while visible, so a hidden view is never redrawn on
			// settings changes.
			if (visibility == VISIBLE) {
				settings.addOnSettingsChangedListener(this);
			} else {
				settings.removeOnSettingsChangedListener(this);
			}
		}
	}
}
