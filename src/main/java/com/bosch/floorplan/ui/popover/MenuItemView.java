/*
 * Base view for popover menu items: it holds a title, the owning popover, an auto-commit flag, a
 * measure value and one current selection for each model type. The base startEditing, endEditing
 * and onSettingsChanged do nothing, and isEditing returns false; subclasses override them. Every
 * setSelected* except setSelectedMeasureLine calls endEditing before swapping, so a subclass can
 * finish pending input for the old selection. Only the title constructor runs onCreate, which
 * fetches AppSettings when the context is an Activity. While attached to a window the view listens
 * for settings changes.
 */
package com.bosch.floorplan.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.settings.AppSettings;

public class MenuItemView extends FrameLayout implements AppSettings.OnSettingsChangedListener{

	protected AppSettings appSettings;
	
	private float measureValue;
	private MeasureLineModel selectedMeasureLine;
	private NoteModel selectedNote;
	private PlanObjectModel selectedPlanObject;
	private WallModel selectedWall;
	private WallObjectModel selectedWallObject;
	private WallSideModel selectedWallSide;
	
	private TitlePopover popover;
	private String title;
	
	private boolean autoCommit;

	public MenuItemView(Context context, String title) {
		super(context);
		this.title = title;
		onCreate(context);
	}
	
	/**
	 * This constructor skips onCreate, so title and appSettings stay null and no settings listener
	 * is ever registered.
	 */
	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void endEditing() {
		// will be implemented by subclasses
	}
	
	public boolean isEditing() {
		return false;
	}
	
	public float getMeasureValue() {
		return measureValue;
	}

	public TitlePopover getPopover() {
		return popover;
	}

	public MeasureLineModel getSelectedMeasureLine() {
		return selectedMeasureLine;
	}

	public NoteModel getSelectedNote() {
		return selectedNote;
	}

	public PlanObjectModel getSelectedPlanObject() {
		return selectedPlanObject;
	}

	public WallModel getSelectedWall() {
		return selectedWall;
	}

	public WallObjectModel getSelectedWallObject() {
		return selectedWallObject;
	}

	public WallSideModel getSelectedWallSide() {
		return selectedWallSide;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isAutoCommit() {
		return autoCommit;
	}
	
	@Override
	public void onSettingsChanged(AppSettings appSettings) {
		// will be implemented by subclasses
	}
	
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	
	public void setMeasureValue(float value) {
		this.measureValue = value;
	}

	public void setPopover(TitlePopover popover) {
		this.popover = popover;
	}

	public void setSelectedMeasureLine(MeasureLineModel line) {
		this.selectedMeasureLine = line;
	}

	public void setSelectedNote(NoteModel note) {
		endEditing();
		// endEditing runs even when the same note is passed again; the check only skips a
		// redundant assignment.
		if (this.selectedNote != note) {
			this.selectedNote = note;
		}
	}

	public void setSelectedPlanObject(PlanObjectModel obj) {
		endEditing();
		if (this.selectedPlanObject != obj) {
			this.selectedPlanObject = obj;
		}
	}

	public void setSelectedWall(WallModel wall) {
		endEditing();
		if (this.selectedWall != wall) {
			this.selectedWall = wall;
		}
	}

	public void setSelectedWallObject(WallObjectModel model) {
		endEditing();
		if (this.selectedWallObject != model) {
			this.selectedWallObject = model;
		}
	}

	public void setSelectedWallSide(WallSideModel wallSide) {
		endEditing();
		if (this.selectedWallSide != wallSide) {
			this.selectedWallSide = wallSide;
		}
	}

	public void startEditing() {
		// will be implemented by subclasses
	}
	
	@Override
	public String toString() {
		// Views built without a title fall back to the default View text.
		return title != null ? title : super.toString();
	}
	
	protected void hidePopup() {
		if (null != popover) {
			// Does nothing when the item was never given a popover.
			popover.dismiss();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Registering on attach and removing on detach keeps the settings object from calling
		// views no longer on screen.
		super.onAttachedToWindow();
		if (appSettings != null) {
			appSettings.addOnSettingsChangedListener(this);
		}
	}

	/**
	 * called from the constructor to prepare the view
	 */
	protected void onCreate(Context context) {
		// With any other context appSettings stays null, and attach and detach skip the listener.
		if (context instanceof Activity) {
			this.appSettings = FloorPlanApp.getSettingsManager((Activity) context).getAppSettings();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (appSettings != null) {
			appSettings.removeOnSettingsChangedListener(this);
		}
		super.onDetachedFromWindow();
	}
}
