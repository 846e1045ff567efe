/*
 * Manages the overlay above the floor plan that shows the popovers and popups for the current
 * selection and mode: the wall menu, wall length, plan object dimensions, measure line, wall angle
 * and note popovers, plus the navigator, draft and calculator popups. Callers push state in
 * through setActionMode, setMeasureMode, the setSelected methods and setTranslation. Most of these
 * end in showOrHidePopover, which hides popovers that no longer fit, hands the selection to the
 * one that does and places it on screen. Plan points map to screen as x * scale / screenScale +
 * dx. Child popup events come back through the implemented listener interfaces and go on to
 * PlanPopupLayerDelegate. Most methods use the popovers without a null check, so setPlan, which
 * creates them, has to run first.
 */
package com.bosch.floorplan.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.enums.MeasureMode;
import com.bosch.floorplan.enums.PlanActionMode;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.RoomModel;
import com.bosch.floorplan.model.WallAngleModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.activity.AbstractBaseActivity;
import com.bosch.floorplan.ui.popover.MenuLengthView;
import com.bosch.floorplan.ui.popover.MenuMeasureLineView;
import com.bosch.floorplan.ui.popover.MenuObjectDimensionView;
import com.bosch.floorplan.ui.popover.MenuPopover;
import com.bosch.floorplan.ui.popover.MenuSelectColorView;
import com.bosch.floorplan.ui.popover.MenuSelectWallSideView;
import com.bosch.floorplan.ui.popover.MenuThicknessView;
import com.bosch.floorplan.ui.popover.NotePopover;
import com.bosch.floorplan.ui.popover.TitlePopover;
import com.bosch.floorplan.ui.popover.WallAnglePopover;
import com.bosch.floorplan.ui.popup.CalculatorPopup;
import com.bosch.floorplan.ui.popup.PlanDraftPopup;
import com.bosch.floorplan.ui.popup.PlanNavigatorPopup;
import com.bosch.floorplan.ui.utils.Objects;

import java.util.List;

public class PlanPopupLayerView extends FrameLayout implements
		MenuLengthView.MenuLengthDelegate, MenuSelectWallSideView.MenuSelectWallSideDelegate,
		PlanNavigatorPopup.NavigatorHandler, PlanDraftPopup.OnDraftImageListener,
		AbstractBaseActivity.OnSoftKeyboardListener, AppSettings.OnSettingsChangedListener {

	/**
	 * Callbacks to the host of this layer, fed by the popups and popovers it owns.
	 */
	public interface PlanPopupLayerDelegate {
		void onColorChanged(int color);

		void onWallSideSelected(WallSideSelection wallSideType);

		void onMeasureLengthChanged(boolean interactiveMode);

		void onDoNavigatorMove(CGSize move);

		void onEndNavigatorMove(CGSize move);

		void onStartNavigatorMove();

		void onImportDraftImage(Uri draftImageUri, float draftVisibility);

		void onDraftVisibilityChanged(float draftVisibility);

		void onDraftActivationChanged(boolean activated);

		void onCalculatorVisibilityChanged(boolean open);
	}

	private PlanActionMode actionMode;
	private MeasureMode measureMode;
	private PlanModel plan;
	/**
	 * Wall menu shown in Select mode, built with thickness, length, colour and wall side views.
	 */
	private MenuPopover selectedPopover;
	private MenuPopover planObjectPopover;
	/**
	 * Wall length popover used instead of the wall menu in Measure mode.
	 */
	private TitlePopover measurePopover;
	private TitlePopover measureLinePopover;
	private NotePopover notePopover;
	private PlanNavigatorPopup navigatorPopup;
	private PlanDraftPopup planDraftPopup;
	private CalculatorPopup calculatorPopup;
	private WallAnglePopover anglePopover;
	private PlanPopupLayerDelegate planPopupLayerDelegate;

	private Rect oldNoteRect;

	private TextView totalSurfaceLabel;

	/**
	 * Set only by setTranslation, and used together in every plan-to-screen conversion below.
	 */
	private float translationScale;
	private float constScreenScale;
	private float translationDx;
	private float translationDy;

	/**
	 * Stays null when the context is not an Activity; then the total surface text is never updated
	 * and no settings listener is registered.
	 */
	private AppSettings appSettings;
	/**
	 * Only one popover is placed for the selection. showPopoverAtCenterPoint checks the wall
	 * first, then the note, the plan object, the angle and finally the measure line.
	 */
	private WallModel selectedWall;
	private NoteModel selectedNote;
	private PlanObjectModel selectedPlanObject;
	private MeasureLineModel selectedMeasureLine;
	private WallAngleModel selectedWallAngle;

	public PlanPopupLayerView(Context context) {
		super(context);
	}

	public PlanPopupLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlanPopupLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the label only in Measure mode with the Area sub-mode. It sums getSurface over each
	 * detected room, and a null room list gives 0. The text is set only when settings exist, so
	 * otherwise the label keeps its previous text.
	 */
	public void calculateTotalSurface() {
		if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area) {
			totalSurfaceLabel.setVisibility(View.VISIBLE);
			double surfaceTotal = 0;
			List<RoomModel> allRooms = plan.getAllDetectedRooms();
			if (allRooms != null) {
				for (RoomModel room : allRooms) {
					surfaceTotal += room.getSurface();
				}
			}
			if (appSettings != null) {
				String surfaceAsText = appSettings.getFormattedUnitValue(
						surfaceTotal, true, false, true);
				totalSurfaceLabel.setText(String.format("%s: %s",
						getContext().getString(R.string.total_surface),
						surfaceAsText));
			}
		} else {
			totalSurfaceLabel.setVisibility(View.GONE);
		}

	}

	/**
	 * Forwards the navigator's current move while it is dragged, so the host can scroll the plan
	 * live.
	 */
	@Override
	public void dragNavigator() {
		if (planPopupLayerDelegate != null) {
			planPopupLayerDelegate.onDoNavigatorMove(navigatorPopup.getMove());
		}
	}

	@Override
	public void dragNavigatorEnd() {
		if (planPopupLayerDelegate != null) {
			planPopupLayerDelegate
					.onEndNavigatorMove(navigatorPopup.getMove());
		}

	}

	@Override
	public void dragNavigatorStart() {
		if (planPopupLayerDelegate != null) {
			planPopupLayerDelegate.onStartNavigatorMove();
		}
	}

	/**
	 * The note popover also acts as the image importer, so images picked by the activity reach the
	 * note being edited.
	 */
	public AbstractBaseActivity.ImageImporter getImageImporter() {
		return notePopover;
	}

	/**
	 * Also clears every selection, so a later showOrHidePopover keeps everything hidden until
	 * something is selected again. The navigator, draft and calculator popups are closed with
	 * showPopup(false).
	 */
	public void hideAllPopups() {
		if (measureLinePopover != null) {
			measureLinePopover.hidePopup();
		}
		if (selectedPopover != null) {
			selectedPopover.hidePopup();
		}
		if (measurePopover != null) {
			measurePopover.hidePopup();
		}
		if (measureLinePopover != null) {
			measureLinePopover.hidePopup();
		}
		if (anglePopover != null) {
			anglePopover.hidePopup();
		}
		if (notePopover != null) {
			notePopover.hidePopup();
		}
		if (planObjectPopover != null) {
			planObjectPopover.hidePopup();
		}
		if (navigatorPopup != null) {
			navigatorPopup.showPopup(false);
		}
		if (planDraftPopup != null) {
			planDraftPopup.showPopup(false);
		}
		if (calculatorPopup != null) {
			calculatorPopup.showPopup(false);
		}
		selectedWall = null;
		selectedNote = null;
		selectedMeasureLine = null;
		selectedWallAngle = null;
		selectedPlanObject = null;
	}

	@Override
	public void hideNavigatorPopup() {
		navigatorPopup.showPopup(false);
	}

	public void invalidateMeasureLinePopover() {
	}

	public void invalidateNavigatorPopup() {
		navigatorPopup.invalidate();
	}

	public boolean isCalculatorPopupVisible() {
		return calculatorPopup.isVisible();
	}

	public boolean isDraftPopupVisible() {
		return planDraftPopup.isVisible();
	}

	public boolean isNavigatorPopupVisible() {
		return navigatorPopup.isVisible();
	}

	@Override
	public void onDraftActivationChanged(boolean activate) {
		planPopupLayerDelegate.onDraftActivationChanged(activate);
	}

	/**
	 * A null URI removes the stored draft file from the plan. The delegate is told in both cases
	 * and may receive the null URI.
	 */
	@Override
	public void onDraftImageChanged(Uri draftImageUri, float draftVisibility) {
		if (draftImageUri != null) {
			plan.setDraftImage(getContext(), draftImageUri);
		} else {
			plan.deleteDraftImageFile();
		}
		planPopupLayerDelegate.onImportDraftImage(draftImageUri,
				draftVisibility);
	}

	/**
	 * Stores the visibility on the plan before notifying the delegate, so the delegate sees the
	 * updated plan.
	 */
	@Override
	public void onDraftVisibilityChanged(float draftVisibility) {
		plan.setDraftVisibility(draftVisibility);
		planPopupLayerDelegate.onDraftVisibilityChanged(draftVisibility);
	}

	/**
	 * After a length change the popover is re-placed at the wall's current center point, but only
	 * if a wall popover is already visible.
	 */
	@Override
	public void onMeasureLengthChanged(boolean interactiveMode) {
		if (planPopupLayerDelegate != null) {
			planPopupLayerDelegate.onMeasureLengthChanged(interactiveMode);
		}
		showPopoverAtCenterPoint(true);
	}

	@Override
	public void onSelectWallSide(WallSideSelection wallSide) {
		if (planPopupLayerDelegate != null) {
			planPopupLayerDelegate.onWallSideSelected(wallSide);
		}
	}

	@Override
	public void onSettingsChanged(AppSettings appSettings) {
		calculateTotalSurface();
	}

	/**
	 * When the keyboard closes while a note is being edited, focus is dropped from the note
	 * popover.
	 */
	@Override
	public void onSofKeyboardChanged(boolean isOpen) {
		if (!isOpen && notePopover.isVisible() && notePopover.isEditing()) {
			notePopover.clearFocus();
		}
	}

	/**
	 * Does nothing for the current mode. Otherwise it refreshes the surface label and the popovers
	 * for the new mode.
	 */
	public void setActionMode(PlanActionMode _actionMode) {
		if (actionMode != _actionMode) {
			actionMode = _actionMode;
			calculateTotalSurface();
			showOrHidePopover();
		}
	}

	public void setDraftImage(Uri draftImageUri) {
		if (planDraftPopup != null) {
			planDraftPopup.setDraftImage(draftImageUri);
		}
	}

	public void setMeasureMode(MeasureMode _measureMode) {
		if (measureMode != _measureMode) {
			measureMode = _measureMode;
			calculateTotalSurface();
			showOrHidePopover();
		}
	}

	public void setMeasureValue(float value) {
		setMeasureValue(value, false);
	}

	/**
	 * Only the first visible popover gets the value, checked in this order: wall menu, wall
	 * length, plan object, measure line. If none is visible, the value is dropped.
	 */
	public void setMeasureValue(float value, boolean autoCommit) {
		if (selectedPopover.isVisible()) {
			selectedPopover.setAutoCommit(autoCommit);
			selectedPopover.setMeasureValue(value);
		} else if (measurePopover.isVisible()) {
			measurePopover.setAutoCommit(autoCommit);
			measurePopover.setMeasureValue(value);
		} else if (planObjectPopover.isVisible()) {
			planObjectPopover.setAutoCommit(autoCommit);
			planObjectPopover.setMeasureValue(value);
		} else if (measureLinePopover.isVisible()) {
			measureLinePopover.setAutoCommit(autoCommit);
			measureLinePopover.setMeasureValue(value);
		}
	}

	/**
	 * Old popovers are hidden and selections cleared before init replaces them, so nothing from
	 * the previous plan stays on screen.
	 */
	public void setPlan(PlanModel plan) {
		hideAllPopups();
		init(getContext(), plan);
		showPopoverAtCenterPoint(true);
	}

	public void setPlanPopupLayerDelegate(
			PlanPopupLayerDelegate planPopupLayerDelegate) {
		this.planPopupLayerDelegate = planPopupLayerDelegate;
	}

	/**
	 * Picking the line that is already selected while its popover shows makes hideBeforeUpdate
	 * true. showOrHidePopover re-shows it and the last step hides it, so a second tap closes the
	 * popover. A new line gets a fixed center first.
	 */
	public void setSelectedMeasureLine(MeasureLineModel _selectedMeasureLine) {
		boolean hideBeforeUpdate = false;
		if (selectedMeasureLine != _selectedMeasureLine) {
			selectedMeasureLine = _selectedMeasureLine;
			measureLinePopover.setFixedCenter(true);
		}
		if (selectedMeasureLine != null
				&& measureLinePopover.getSelectedMeasureLine() == selectedMeasureLine
				&& measureLinePopover.isVisible()) {
			hideBeforeUpdate = true;
		}

		showOrHidePopover();

		if (hideBeforeUpdate) {
			measureLinePopover.hidePopup();
		}
	}

	/**
	 * Same toggle pattern as for measure lines: reselecting the shown note closes its popover.
	 */
	public void setSelectedNote(NoteModel _selectedNote) {
		boolean hideBeforeUpdate = false;
		if (selectedNote != _selectedNote) {
			selectedNote = _selectedNote;
			notePopover.setFixedCenter(true);
		}
		if (selectedNote != null
				&& notePopover.getSelectedNote() == selectedNote
				&& notePopover.isVisible()) {
			hideBeforeUpdate = true;
		}

		showOrHidePopover();

		if (hideBeforeUpdate) {
			notePopover.hidePopup();
		}
	}

	/**
	 * Same toggle pattern: reselecting the shown plan object closes its popover.
	 */
	public void setSelectedPlanObject(PlanObjectModel _selectedPlanObject) {
		boolean hideBeforeUpdate = false;
		if (selectedPlanObject != _selectedPlanObject) {
			selectedPlanObject = _selectedPlanObject;
			planObjectPopover.setFixedCenter(true);
		}
		if (selectedPlanObject != null
				&& planObjectPopover.getSelectedPlanObject() == selectedPlanObject
				&& planObjectPopover.isVisible()) {
			hideBeforeUpdate = true;
		}

		showOrHidePopover();

		if (hideBeforeUpdate) {
			planObjectPopover.hidePopup();
		}
	}

	/**
	 * Both wall popovers are checked, but only one is hidden at the end, and the wall menu wins if
	 * both match. A new wall also refreshes the navigator.
	 */
	public void setSelectedWall(WallModel _selectedWall) {
		boolean hideBeforeUpdate = false;
		boolean hideMeasureBeforeUpdate = false;
		if (selectedWall != _selectedWall) {
			selectedWall = _selectedWall;
			invalidateNavigatorPopup();
			selectedPopover.setFixedCenter(true);
			measurePopover.setFixedCenter(true);
		}
		if (selectedWall != null
				&& selectedPopover.getSelectedWall() == selectedWall
				&& selectedPopover.isVisible()) {
			hideBeforeUpdate = true;
		}
		if (selectedWall != null
				&& measurePopover.getSelectedWall() == selectedWall
				&& measurePopover.isVisible()) {
			hideMeasureBeforeUpdate = true;
		}
		showOrHidePopover();

		if (hideBeforeUpdate) {
			selectedPopover.hidePopup();
		} else if (hideMeasureBeforeUpdate) {
			measurePopover.hidePopup();
		}
	}

	/**
	 * Does not go through showOrHidePopover and places the angle popover directly at the angle's
	 * text position. The fixed center is set only when the popover's angle differs by
	 * Objects.equals, so not by identity.
	 */
	public void setSelectedWallAngle(WallAngleModel _selectedWallAngle) {
		if (selectedWallAngle != _selectedWallAngle) {
			selectedWallAngle = _selectedWallAngle;
		}
		if (!Objects.equals(anglePopover.getSelectedWallAngle(),
				selectedWallAngle)) {
			anglePopover.setFixedCenter(true);
		}
		anglePopover.setSelectedWallAngle(selectedWallAngle);
		if (selectedWallAngle == null) {
			anglePopover.hidePopup();
		} else {
			CGPoint center = selectedWallAngle.getTextPos();
			int centerX = (int) (center.x * translationScale / constScreenScale + translationDx);
			int centerY = (int) (center.y * translationScale / constScreenScale + translationDy);
			anglePopover.showPopupAtPosition(centerX, centerY);
		}
	}

	/**
	 * Example with screenScale 15, scale 30 and dx -100: plan x 10 becomes 10 * 30 / 15 - 100 =
	 * -80 on screen. The navigator focus and any visible popover are then updated to match.
	 */
	public void setTranslation(float _screenScale, float _scale, float _dx,
			float _dy) {
		constScreenScale = _screenScale;
		translationScale = _scale;
		translationDx = _dx;
		translationDy = _dy;
		setFocusRect();
		showPopoverAtCenterPoint(true);
	}

	public void showCalculatorPopup(boolean show) {
		if (calculatorPopup != null) {
			calculatorPopup.showPopup(show);
		}
	}

	/**
	 * This layer listens only while the popup is shown, so draft events arrive only while it is
	 * open. The plan is handed over each time it opens. Returns the popup as importer, or null
	 * when the layout lacks it.
	 */
	public AbstractBaseActivity.ImageImporter showDraftPopup(boolean show) {
		if (planDraftPopup != null) {
			planDraftPopup.showPopup(show);
			planDraftPopup.setOnDraftImageListener(show ? this : null);
			if (show) {
				planDraftPopup.setPlan(plan);
			}
		}
		return planDraftPopup;
	}

	/**
	 * The focus rectangle is refreshed before showing, so the navigator marks the current
	 * viewport.
	 */
	public void showNavigatorPopup(boolean show) {
		if (show) {
			setFocusRect();
		}
		navigatorPopup.showPopup(show);
	}

	/**
	 * With onlyWhenVisible true, wall and measure line popovers are only moved if already visible.
	 * The note and plan object branches show their popover either way, and the angle branch runs
	 * only while its popover is visible. The measure line branch places the popover at the line it
	 * holds rather than at the field.
	 */
	public void showPopoverAtCenterPoint(boolean onlyWhenVisible) {
		if (selectedWall != null) {
			if (!onlyWhenVisible || selectedPopover.isVisible()
					|| measurePopover.isVisible()) {
				CGPoint center = selectedWall.getCenterPoint();
				int centerX = (int) (center.x * translationScale
						/ constScreenScale + translationDx);
				int centerY = (int) (center.y * translationScale
						/ constScreenScale + translationDy);
				if (actionMode == PlanActionMode.Select) {
					selectedPopover.showPopupAtPosition(centerX, centerY);
				} else if (actionMode == PlanActionMode.Measure) {
					measurePopover.showPopupAtPosition(centerX, centerY);
				}
			}
		} else if (selectedNote != null) {
			CGPoint center = selectedNote.getPosition().copy();
			int centerX = (int) (center.x * translationScale
					/ constScreenScale + translationDx);
			int centerY = (int) (center.y * translationScale
					/ constScreenScale + translationDy);
			if (actionMode == PlanActionMode.Note
					|| actionMode == PlanActionMode.Select) {
				notePopover.showPopupAtPosition(centerX, centerY);
			}
		} else if (selectedPlanObject != null) {
			CGPoint center = selectedPlanObject.getPosition().copy();
			int centerX = (int) (center.x * translationScale
					/ constScreenScale + translationDx);
			int centerY = (int) (center.y * translationScale
					/ constScreenScale + translationDy);
			if (actionMode == PlanActionMode.Select) {
				planObjectPopover.showPopupAtPosition(centerX, centerY);
			}
		} else if (actionMode == PlanActionMode.Measure
				&& measureMode == MeasureMode.Angle
				&& anglePopover.isVisible()) {
			CGPoint center = anglePopover.getSelectedWallAngle().getTextPos();
			int centerX = (int) (center.x * translationScale
					/ constScreenScale + translationDx);
			int centerY = (int) (center.y * translationScale
					/ constScreenScale + translationDy);
			anglePopover.showPopupAtPosition(centerX, centerY);
		} else if (selectedMeasureLine != null
				&& actionMode == PlanActionMode.Measure
				&& measureMode == MeasureMode.Point2Point
				&& (measureLinePopover.isVisible() || !onlyWhenVisible)) {
			CGPoint center = measureLinePopover.getSelectedMeasureLine()
					.getCenterPoint();
			int centerX = (int) (center.x * translationScale
					/ constScreenScale + translationDx);
			int centerY = (int) (center.y * translationScale
					/ constScreenScale + translationDy);
			measureLinePopover.showPopupAtPosition(centerX, centerY);
		}
	}

	/**
	 * The navigator, draft, calculator and surface label views are found by id, so the inflated
	 * layout must contain them. The wall menu and the wall length popover each get their own
	 * MenuLengthView.
	 */
	private void init(Context context, PlanModel plan) {
		this.plan = plan;

		selectedPopover = new MenuPopover(this, R.string.wall,
				new MenuThicknessView(context), new MenuLengthView(context,
						this.plan, this), new MenuSelectColorView(context),
				new MenuSelectWallSideView(context, this));

		planObjectPopover = new MenuPopover(this, R.string.stages,
				new MenuObjectDimensionView(context, plan));

		measurePopover = new TitlePopover(this, R.string.wall_length,
				new MenuLengthView(context, this.plan, this));
		measureLinePopover = new TitlePopover(this, R.string.measurement,
				new MenuMeasureLineView(context));

		anglePopover = new WallAnglePopover(this);

		notePopover = new NotePopover(this);

		navigatorPopup = (PlanNavigatorPopup) findViewById(R.id.plan_navigator_popup);
		navigatorPopup.initWithPlan(this.plan);
		navigatorPopup.setNavigatorHandler(this);

		planDraftPopup = (PlanDraftPopup) findViewById(R.id.plan_draft_popup);
		calculatorPopup = (CalculatorPopup) findViewById(R.id.calculator_popup);

		totalSurfaceLabel = (TextView) findViewById(R.id.label_total_surface);

		// Starts from the plan's stored zoom and the negated content offset, so the first
		// placement matches the saved view.
		setTranslation(15.0f, plan.getZoomScale(), -plan.getContentOffset().x,
				-plan.getContentOffset().y);

		if (context instanceof Activity) {
			appSettings = FloorPlanApp
					.getSettingsManager((Activity) context).getAppSettings();
		}

	}

	/**
	 * Converts the visible frame into plan coordinates. Example: scale 30 / 15 = 2, dx -100 and
	 * width 800 give a focus x of 50 and a width of 400.
	 */
	private void setFocusRect() {
		float frameWidth = getWidth();
		float frameHeight = getHeight();
		float scale = translationScale / constScreenScale;
		if (navigatorPopup != null) {
			navigatorPopup.setFocusRect(-translationDx / scale, -translationDy
					/ scale, frameWidth / scale, frameHeight / scale);
		}
	}

	/**
	 * The hide phase compares each popover with the selection and mode, and always hides the angle
	 * popover. In the show phase only the first branch whose popover holds a stale selection runs.
	 * For example, in Measure mode with an unchanged wall and a new measure line, the wall length
	 * branch is skipped and the measure line branch runs.
	 */
	private void showOrHidePopover() {
		// Hide unneeded popover windows
		if (selectedWall == null || actionMode != PlanActionMode.Select) {
			selectedPopover.hidePopup();
		}
		if (selectedWall == null || actionMode != PlanActionMode.Measure) {
			measurePopover.hidePopup();
		}
		if (selectedNote == null || (actionMode != PlanActionMode.Note
				&& actionMode != PlanActionMode.Select)) {
			notePopover.hidePopup();
		}
		if (selectedPlanObject == null || actionMode != PlanActionMode.Select) {
			planObjectPopover.hidePopup();
		}
		if (selectedMeasureLine == null || actionMode != PlanActionMode.Measure
				|| measureMode != MeasureMode.Point2Point) {
			measureLinePopover.hidePopup();
		}
		anglePopover.hidePopup();

		// Show needed popover window
		if (actionMode == PlanActionMode.Select
				&& selectedPopover.getSelectedWall() != selectedWall) {
			selectedPopover.setSelectedWall(selectedWall);
		} else if (actionMode == PlanActionMode.Measure
				&& measurePopover.getSelectedWall() != selectedWall) {
			measurePopover.setSelectedWall(selectedWall);
		} else if (actionMode == PlanActionMode.Measure
				&& measureMode == MeasureMode.Point2Point
				&& measureLinePopover.getSelectedMeasureLine() != selectedMeasureLine) {
			measureLinePopover.setSelectedMeasureLine(selectedMeasureLine);
		} else if (((actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select)
				&& notePopover.getSelectedNote() != selectedNote)) {
			notePopover.setSelectedNote(selectedNote);
		} else if (actionMode == PlanActionMode.Select
				&& planObjectPopover.getSelectedPlanObject() != selectedPlanObject) {
			planObjectPopover.setSelectedPlanObject(selectedPlanObject);
		}
		// Passing false shows the popover that matches the selection, not just one that is already
		// visible.
		showPopoverAtCenterPoint(false);
	}

	/**
	 * The settings listener is added only while the window is visible, so the surface label
	 * updates only while it can be seen and the listener is removed when the window is hidden.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (appSettings != null) {
			if (visibility == View.VISIBLE) {
				appSettings.addOnSettingsChangedListener(this);
			} else {
				appSettings.removeOnSettingsChangedListener(this);
			}
		}
	}

}
