package com.bosch.floorplan.ui.activity;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.enums.DisplayMode;
import com.bosch.floorplan.enums.MeasureMode;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.PlanActionMode;
import com.bosch.floorplan.enums.WallDrawMode;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGSize;
import com.bosch.floorplan.model.MeasureLineModel;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallAngleModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.fragment.PlanDetailsFragment;
import com.bosch.floorplan.ui.fragment.SettingsDialogFragment;
import com.bosch.floorplan.ui.fragment.ShowBracketsFragmentDialog;
import com.bosch.floorplan.ui.utils.MenuModulHandler;
import com.bosch.floorplan.ui.utils.OnMenuSelectedListener;
import com.bosch.floorplan.ui.utils.UndoManager;
import com.bosch.floorplan.ui.view.DeviceStatusView;
import com.bosch.floorplan.ui.view.PlanDrawView;
import com.bosch.floorplan.ui.view.PlanGridView;
import com.bosch.floorplan.ui.view.PlanPopupLayerView;
import com.bosch.floorplan.ui.view.ScaleRatioView;

import java.util.ArrayList;

/**
 * Activity to display and edit a floor plan.
 */
public class PlanActivity extends AbstractBaseActivity implements
	OnMenuSelectedListener,
	View.OnClickListener,
	PlanDrawView.DrawPlanViewDelegate,
	PlanPopupLayerView.PlanPopupLayerDelegate,
	BTDeviceManagerImpl.OnBTDeviceListener,
	UndoManager.UndoManagerUndoStackChangedNotification,
	PlanModel.ShowBracketsNotificationListener {

	/**
	 * These keys serve both as intent extras (see MainActivity.showPlan) and as saved-state bundle keys.
	 */
	public static final String KEY_PROJECT_ID = "com.bosch.floorplan.ui.activity.KEY_PROJECT_ID";
	public static final String KEY_PLAN_ID = "com.bosch.floorplan.ui.activity.KEY_PLAN_ID";
	public static final String KEY_PLAN_CREATED = "com.bosch.floorplan.ui.activity.KEY_PLAN_CREATED";
	public static final String KEY_NOTE_ID = "com.bosch.floorplan.ui.activity.KEY_NOTE_ID";

	/**
	 * The plan model.
	 */
	private PlanModel plan;

	/**
	 * The project model.
	 */
	private ProjectModel project;

	/**
	 * True if the plan was created right before this activity was started.
	 */
	private boolean planCreated;

	/**
	 * The menu bottom view.
	 */
	private View menuBottom;

	/**
	 * The menu left view.
	 */
	private View menuLeft;

	/**
	 * The menu right view.
	 */
	private View menuRight;

	/**
	 * The menu undo button.
	 */
	private View menuUndoButton;

	/**
	 * The menu redo button.
	 */
	private View menuRedoButton;

	/**
	 * The menu delete button.
	 */
	private View menuDeleteButton;

	/**
	 * The menu calculator button.
	 */
	private View menuCalculatorButton;

	/**
	 * The menu grid button.
	 */
	private View menuGridButton;

	/**
	 * The navigator button.
	 */
	private View menuNavigatorButton;

	/**
	 * The draft image button.
	 */
	private View menuSlideButton;

	/**
	 * The slide in panel holding the plan details.
	 */
	private View planDetailsSlideIn;

	/**
	 * The device status view module.
	 */
	private DeviceStatusView deviceStatusView;

	/**
	 * The button handler module.
	 */
	private MenuModulHandler menuHandler;

	/**
	 * The plan draw view.
	 */
	private PlanDrawView planDrawView;

	/**
	 * The grid below the plan.
	 */
	private PlanGridView planGridView;

	/**
	 * The scale ruler.
	 */
	private ScaleRatioView scaleRatioView;

	/**
	 * The draft image shown below the plan.
	 */
	private ImageView planDraftView;

	/**
	 * The popup layer view.
	 */
	private PlanPopupLayerView popupLayerView;

	/**
	 * The plan details fragment.
	 */
	private PlanDetailsFragment planDetailsFragment;

	/**
	 * The bluetooth device manager.
	 */
	private IBTDeviceManager btDeviceManager;

	/**
	 *	The action mode property.
	 */
	private PlanActionMode actionMode;

	/**
	 * The measure mode property.
	 */
	private MeasureMode measureMode;

	/**
	 * The wall draw mode property.
	 */
	private WallDrawMode wallDrawMode;

	/**
	 * The note type property.
	 */
	private NoteType noteType;

	/**
	 * Defines a note that shall be preselected when the activity is resumed.
	 */
	private NoteModel preselectedNote;

	/**
	 * The plan translation when a navigator drag began.
	 */
	private CGPoint navigatorMoveStart;

	/**
	 * These connection callbacks are deliberately empty; this screen only reacts to measurements.
	 */
	@Override public void connectivityStatusChanged(int i) {}
	@Override public void onDeviceConnected(){}
	@Override public void onDeviceDisconnected(){}
	@Override public void onDeviceListChanged(ArrayList<BluetoothDevice> arrayList){}

	@Override public void didReceiveMeasurement(Measurement measurement) {
		if(measurement == null) return;
		// Any result type other than 1 only shows the wrong-mode warning. Distances are handled by
		// onMeasurementResult, not here.
		if (measurement.getResultType() != 1) {
			if (deviceStatusView != null) {
				deviceStatusView.showWarning_WrongMode();
			}
		}
	}
	/**
	 * Posted to the UI thread because onMeasurement updates views.
	 */
	@Override public void onMeasurementResult(final float distance) {
		runOnUiThread(new Runnable() {
			public void run() {
				onMeasurement(distance);
			}
		});
	}

	@Override
	public void doScrolling(float scale) {
		// Keeps the popup layer, grid, ruler and draft image aligned with the draw view's zoom and pan.
		updateTranslation();
	}

	@Override
	public void endScrolling(float scale) {
		updateTranslation();
	}

	@Override
	public void onDragging() {
		popupLayerView.showPopoverAtCenterPoint(true);
	}

	@Override
	public void onDragEnded() {
		popupLayerView.showPopoverAtCenterPoint(true);
		popupLayerView.invalidateNavigatorPopup();
		popupLayerView.calculateTotalSurface();
	}

	@Override
	public void onDragStarted() {

	}

	@Override
	public void onSelectedMeasureLineChanged(MeasureLineModel selectedMeasureLine) {
		menuDeleteButton.setEnabled(planDrawView.canDelete());
		popupLayerView.setSelectedMeasureLine(selectedMeasureLine);
	}

	@Override
	public void onSelectedNoteChanged(NoteModel selectedNote, NoteModel prevSelectedNote) {
		menuDeleteButton.setEnabled(planDrawView.canDelete());
		// The keyboard is closed whenever the note selection changes.
		closeSoftKeyboard();
		popupLayerView.setSelectedNote(planDrawView.getSelectedNote());
	}

	@Override
	public void onSelectedPlanObjectChanged(PlanObjectModel selectedPlanObject, PlanObjectModel prevSelectedPlanObject) {
		menuDeleteButton.setEnabled(planDrawView.canDelete());
		popupLayerView.setSelectedPlanObject(planDrawView.getSelectedPlanObject());
	}

	@Override
	public void onSelectedWallAngleChanged(WallAngleModel selectedWallAngle) {
		popupLayerView.setSelectedWallAngle(selectedWallAngle);
	}

	@Override
	public void onSelectedWallChanged(WallModel selectedWall, WallModel prevSelectedWall) {
		menuDeleteButton.setEnabled(planDrawView.canDelete());
		popupLayerView.setSelectedWall(planDrawView.getSelectedWall());
	}

	@Override
	public void setPlanActionMode(PlanActionMode planActionMode) {
		if(menuHandler != null)
			menuHandler.setActionMode(planActionMode);
	}

	@Override
	public void onColorChanged(int color) {
		planDrawView.invalidate();
	}

	/**
	 * 	Opens the selected side of the selected wall in the wall view.
	 */
	@Override
	public void onWallSideSelected(WallSideSelection side) {
		WallModel wall = planDrawView.getSelectedWall();
		if(wall != null && side != WallSideSelection.None) {
			savePlan();

			Intent intent = new Intent(this, WallViewActivity.class);
			intent.putExtra(WallViewActivity.KEY_PROJECT_ID, project.getIdentifier());
			intent.putExtra(WallViewActivity.KEY_PLAN_ID, plan.getIdentifier());
			intent.putExtra(WallViewActivity.KEY_WALL_ID, wall.getIdentifier());
			intent.putExtra(WallViewActivity.KEY_WALL_SIDE, side.getValue());
			intent.putExtra(WallViewActivity.KEY_PLAN_CREATED, false);

			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onMeasureLengthChanged(boolean interactiveMode) {
		// A first length rescales the whole plan, so everything derived from it is refreshed.
		planDrawView.invalidate();
		popupLayerView.invalidateNavigatorPopup();
		popupLayerView.calculateTotalSurface();
	}

	@Override
	public void onStartNavigatorMove() {
		navigatorMoveStart = new CGPoint(planDrawView.getTranslationDx(), planDrawView.getTranslationDy());
	}

	/**
	 * 	The navigator reports the drag in plan units since it began; the plan is moved the opposite way.
	 */
	@Override
	public void onDoNavigatorMove(CGSize move) {
		if(navigatorMoveStart == null) return;
		float scale = planDrawView.getPlanScale();
		planDrawView.setTranslation(planDrawView.getTranslationScale(),
				navigatorMoveStart.x - (float) move.getWidth() * scale,
				navigatorMoveStart.y - (float) move.getHeight() * scale);
		updateTranslation();
	}

	@Override
	public void onEndNavigatorMove(CGSize move) {
		onDoNavigatorMove(move);
		navigatorMoveStart = null;
	}

	@Override
	public void onImportDraftImage(Uri draftImageUri, float draftVisibility) {
		if (plan.hasDraftImage()) {
			// A new draft image starts fitted into the visible part of the plan, at its top left.
			CGSize size = plan.getDraftImageSize();
			float fit = Math.min(planDrawView.getWidth() / (float) size.getWidth(), planDrawView.getHeight() / (float) size.getHeight());
			plan.setDraftScale(fit / planDrawView.getTranslationScale());
			plan.setDraftPosition(-planDrawView.getTranslationDx() / planDrawView.getPlanScale(),
					-planDrawView.getTranslationDy() / planDrawView.getPlanScale());
		}
		showDraftImage();
	}

	@Override
	public void onDraftVisibilityChanged(float draftVisibility) {
		updateDraftView();
	}

	/**
	 * 	While the draft is activated, touches pass the plan view and move or scale the draft image.
	 */
	@Override
	public void onDraftActivationChanged(boolean activated) {
		planDrawView.setInterceptTouchDisabled(activated);
	}

	@Override
	public void onCalculatorVisibilityChanged(boolean open) {
		menuCalculatorButton.setActivated(open);
	}

	@Override
	public void onShowBracketsNotification(float measureValue) {
		if(!plan.isDontShowBracketsMessage()) {
			ShowBracketsFragmentDialog dialog = ShowBracketsFragmentDialog.newInstance(this, plan);
			dialog.setInfoText(getString(R.string.measurement_shown_in_brackets));
			dialog.show(getFragmentManager(), ShowBracketsFragmentDialog.class.getName());
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onShowUnlockNotification() {
		View layout = LayoutInflater.from(this).inflate(R.layout.toast_lock, null);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	@Override
	public AppSettings getAppSettings() {
		return FloorPlanApp.getSettingsManager(this).getAppSettings();
	}

	@Override
	public void undoStackChangedNotification() {
		UndoManager undoManager = getUndoManager();

		// The buttons are checked for null because this notification may arrive before onCreate
		// has looked them up.
		if(menuUndoButton != null )
			menuUndoButton.setEnabled(undoManager.canUndo());
		if(menuRedoButton != null )
			menuRedoButton.setEnabled(undoManager.canRedo());
		if(menuDeleteButton != null )
			menuDeleteButton.setEnabled(planDrawView.canDelete());

		planDrawView.invalidate();
		popupLayerView.calculateTotalSurface();
		popupLayerView.invalidateNavigatorPopup();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set View Content
		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.activity_plan, null);
		setContentView(contentView);

		deviceStatusView = (DeviceStatusView) this.findViewById(R.id.device_status_view);
		planDraftView = (ImageView) this.findViewById(R.id.plan_draft_view);
		planDrawView = (PlanDrawView) this.findViewById(R.id.plan_draw_view);
		planGridView = (PlanGridView) this.findViewById(R.id.plan_grid_view);
		scaleRatioView = (ScaleRatioView) this.findViewById(R.id.scale_ratio_view);
		popupLayerView = (PlanPopupLayerView) this.findViewById(R.id.plan_popup_layer);

		menuLeft = this.findViewById(R.id.frame_menu_left);
		menuBottom = this.findViewById(R.id.frame_menu_bottom);
		menuRight = this.findViewById(R.id.frame_menu_right);
		planDetailsSlideIn = this.findViewById(R.id.plan_details_slide_in);

		// Register events.
		menuUndoButton = this.findViewById(R.id.menu_undo);
		menuUndoButton.setOnClickListener(this);
		menuRedoButton = this.findViewById(R.id.menu_redo);
		menuRedoButton.setOnClickListener(this);
		menuDeleteButton = this.findViewById(R.id.menu_delete);
		menuDeleteButton.setOnClickListener(this);
		menuCalculatorButton = this.findViewById(R.id.menu_calculator);
		menuCalculatorButton.setOnClickListener(this);
		menuGridButton = this.findViewById(R.id.menu_grid);
		menuGridButton.setOnClickListener(this);
		menuNavigatorButton = this.findViewById(R.id.menu_navigator);
		menuNavigatorButton.setOnClickListener(this);
		menuSlideButton = this.findViewById(R.id.menu_slide);
		menuSlideButton.setOnClickListener(this);
		planDraftView.setOnTouchListener(new DraftTouchListener());

		if (savedInstanceState != null) {
			String projectId = savedInstanceState.getString(KEY_PROJECT_ID);
			String planId = savedInstanceState.getString(KEY_PLAN_ID);

			IProjectManager projectmgr = FloorPlanApp.getProjectManager(this);

			project = projectmgr.getProjectById(projectId, getDynamicScreenScale());

			if (project != null) {
				plan = project.getPlanById(planId);
			}
		}

		// Get data from intent.
		unwrapProperties();

		// A new plan starts with the grid shown.
		if (planCreated && savedInstanceState == null) {
			plan.setGridVisible(true);
		}

		// The draw view needs its screen scale and display mode before the plan, and the plan
		// before the popup layer, the menus and the title.
		planDrawView.setScreenScale(getDynamicScreenScale());
		planDrawView.setDisplayMode(DisplayMode.Drawing);

		initWithPlan(this.plan);

		menuHandler = new MenuModulHandler(contentView);
		menuHandler.setOnToolSelectedListener(this);

		// Bind popup layer to soft keyboard
		setOnSoftKeyboardListener(popupLayerView);

		// Configure action bar.
		setupActionBar();
		setActionBarMode(2);
		// The arrow next to the title opens the plan details.
		View actionBarArrow = getActionBar().getCustomView().findViewById(R.id.icon_nav_arrow);
		actionBarArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onActionBarItemClick(view);
			}
		});

		setTitle(plan.getName());

		// A new plan opens with the create menu, any other with the select tool.
		actionMode = planCreated ? PlanActionMode.None : PlanActionMode.Select;
		menuHandler.setActionMode(actionMode);
		planDrawView.setActionMode(actionMode);
		popupLayerView.setActionMode(actionMode);
	}

	/**
	 * 	Unwraps all activity properties.
	 */
	private void unwrapProperties() {
		// Initialize data from intent.
		Intent intent = getIntent();

		String projectId = intent.getStringExtra(KEY_PROJECT_ID);
		String planId = intent.getStringExtra(KEY_PLAN_ID);
		String noteId = intent.getStringExtra(KEY_NOTE_ID);
		planCreated = intent.getBooleanExtra(KEY_PLAN_CREATED, false);

		IProjectManager projectmgr = FloorPlanApp.getProjectManager(this);

		project = projectmgr.getProjectById(projectId, getDynamicScreenScale());

		if (project != null) {
			plan = project.getPlanById(planId);
			if (plan != null && noteId != null) {
				preselectedNote = plan.getNoteById(noteId);
			}
		}
	}

	/**
	 * 	Initializes the views with the plan to edit.
	 * 	@param _plan	The plan to initialize with.
	 */
	private void initWithPlan(PlanModel _plan) {
		this.plan = _plan;

		plan.setShowBracketsNotificationListener(this);

		planDrawView.setPlan(plan);
		planDrawView.addDrawPlanViewDelegate(this);

		popupLayerView.setPlan(plan);
		popupLayerView.setPlanPopupLayerDelegate(this);

		updateTranslation();

		planGridView.setVisibility(plan.isGridVisible() ? View.VISIBLE : View.INVISIBLE);
		menuGridButton.setActivated(plan.isGridVisible());
		showDraftImage();

		menuDeleteButton.setEnabled(planDrawView.canDelete());
		menuUndoButton.setEnabled(getUndoManager().canUndo());
		menuRedoButton.setEnabled(getUndoManager().canRedo());

		// The plan details are kept in their slide in panel, which starts hidden.
		planDetailsFragment = PlanDetailsFragment.newInstance();
		planDetailsFragment.setCurrentPlan(project, plan);
		planDetailsFragment.setOnClickListener(this);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.plan_details_frame, planDetailsFragment);
		transaction.commit();
		planDetailsSlideIn.setVisibility(View.GONE);
	}

	/**
	 * Pushes the draw view's translation to the popup layer, grid, scale ruler and draft image.
	 */
	private void updateTranslation() {
		float screenScale = planDrawView.getScreenScale();
		float scale = planDrawView.getTranslationScale();
		float dx = planDrawView.getTranslationDx();
		float dy = planDrawView.getTranslationDy();

		popupLayerView.setTranslation(screenScale, scale, dx, dy);
		planGridView.setScale(screenScale, scale, dx, dy);
		scaleRatioView.setScale(scale, screenScale);
		updateDraftView();
	}

	/**
	 * 	Loads the plan's draft image into the draft view.
	 */
	private void showDraftImage() {
		if (plan.hasDraftImage()) {
			plan.displayDraftImage(planDraftView, null);
		} else {
			planDraftView.setImageDrawable(null);
		}
		updateDraftView();
	}

	/**
	 * 	Places the draft image under the plan: its position in plan units, its size in image pixels
	 * 	times the draft scale, both zoomed with the view.
	 */
	private void updateDraftView() {
		if (!plan.hasDraftImage()) {
			planDraftView.setVisibility(View.GONE);
			return;
		}
		CGSize size = plan.getDraftImageSize();
		ViewGroup.LayoutParams params = planDraftView.getLayoutParams();
		if (params.width != (int) size.getWidth() || params.height != (int) size.getHeight()) {
			params.width = (int) size.getWidth();
			params.height = (int) size.getHeight();
			planDraftView.setLayoutParams(params);
		}

		float scale = planDrawView.getTranslationScale();
		CGPoint position = plan.getDraftPosition();
		planDraftView.setPivotX(0);
		planDraftView.setPivotY(0);
		planDraftView.setScaleX(plan.getDraftScale() * scale);
		planDraftView.setScaleY(plan.getDraftScale() * scale);
		planDraftView.setTranslationX(position.x * planDrawView.getPlanScale() + planDrawView.getTranslationDx());
		planDraftView.setTranslationY(position.y * planDrawView.getPlanScale() + planDrawView.getTranslationDy());
		// The draft image is most opaque at visibility 0 and hidden from visibility 1 upward.
		planDraftView.setAlpha((float) (0.8 * (1.0 - Math.max(plan.getDraftVisibility(), 0.0F))));
		planDraftView.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves the draft image with one finger and scales it with two, while it is activated.
	 */
	private class DraftTouchListener implements View.OnTouchListener {
		private float lastX;
		private float lastY;

		private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(PlanActivity.this,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						plan.setDraftScale(plan.getDraftScale() * detector.getScaleFactor());
						updateDraftView();
						return true;
					}
				});

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (!planDrawView.isInterceptTouchDisabled()) {
				return false;
			}
			// The span is measured outside the draft view, whose own scale would shrink it.
			MotionEvent parentEvent = MotionEvent.obtain(event);
			parentEvent.transform(view.getMatrix());
			scaleDetector.onTouchEvent(parentEvent);
			parentEvent.recycle();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount() == 1) {
						// Screen pixels back to plan units.
						float factor = 1.0f / planDrawView.getPlanScale();
						CGPoint position = plan.getDraftPosition();
						plan.setDraftPosition(position.x + (event.getRawX() - lastX) * factor,
								position.y + (event.getRawY() - lastY) * factor);
						updateDraftView();
					}
					break;
			}
			lastX = event.getRawX();
			lastY = event.getRawY();
			return true;
		}
	}

	/**
	 * The plan activity's undo manager
	 * @return The undo manager
	 */
	private UndoManager getUndoManager() {
		return this.plan.getUndoManager();
	}

	@Override
	public void onMenuSelected(int elementId) {
		actionMode = this.menuHandler.getActionModeForId(elementId);
		measureMode = this.menuHandler.getMeasureModeForId(elementId);
		wallDrawMode = this.menuHandler.getWallDrawModeForId(elementId);
		noteType = this.menuHandler.getNoteTypeForId(elementId);

		// A selection that the new mode cannot show is dropped, which also disables the delete
		// button below.
		if(actionMode != PlanActionMode.Select) {
			planDrawView.deselectPlanObject();
		}
		if(actionMode != PlanActionMode.Measure) {
			planDrawView.deselectMeasureLine();
			planDrawView.deselectWallAngle();
		}
		// A selected wall is edited in the select mode and measured in the single measure mode.
		if(actionMode != PlanActionMode.Select && measureMode != MeasureMode.Line) {
			planDrawView.deselectWall();
		}
		if(actionMode != PlanActionMode.Select && actionMode != PlanActionMode.Note) {
			planDrawView.deselectNote();
		}

		planDrawView.setActionMode(actionMode);
		planDrawView.setMeasureMode(measureMode);
		planDrawView.setWallDrawMode(wallDrawMode);
		planDrawView.setNoteType(noteType);

		popupLayerView.setActionMode(actionMode);
		popupLayerView.setMeasureMode(measureMode);

		menuDeleteButton.setEnabled(planDrawView.canDelete());
	}

	/**
	 * Deletes the selected wall, note, plan object or measure line from the plan model.
	 */
	private void onDelete() {
		// Only one of them is removed per click.
		if(planDrawView.getSelectedWall() != null) {
			WallModel wall = planDrawView.getSelectedWall();
			planDrawView.deselectWall();
			plan.removeWall(wall);
		}
		else if(planDrawView.getSelectedNote() != null) {
			NoteModel note = planDrawView.getSelectedNote();
			planDrawView.deselectNote();
			plan.removeNote(note);
		}
		else if(planDrawView.getSelectedPlanObject() != null) {
			PlanObjectModel planObject = planDrawView.getSelectedPlanObject();
			planDrawView.deselectPlanObject();
			plan.removePlanObject(planObject);
		}
		else if(planDrawView.getSelectedMeasureLine() != null) {
			MeasureLineModel measureLine = planDrawView.getSelectedMeasureLine();
			planDrawView.deselectMeasureLine();
			plan.removeMeasureLine(measureLine);
		}
		planDrawView.invalidate();
		menuDeleteButton.setEnabled(planDrawView.canDelete());
	}

	/**
	 * 	Shows the settings dialog fragment.
	 */
	private void onShowSettings(){
		SettingsDialogFragment dialog = SettingsDialogFragment.newInstance(this, project);
		String tag = SettingsDialogFragment.class.getName();

		dialog.show(getFragmentManager(), tag);
	}

	/**
	 * 	Clears every selection before the undo manager changes the plan.
	 */
	private void deselectAll() {
		planDrawView.deselectWall();
		planDrawView.deselectNote();
		planDrawView.deselectPlanObject();
		planDrawView.deselectMeasureLine();
		planDrawView.deselectWallAngle();
	}

	/**
	 * 	Pops latest operation from undo stack and executes it.
	 */
	private void onUndo() {
		UndoManager undoManager = getUndoManager();
		if(undoManager.canUndo()) {
			deselectAll();
			undoManager.undo();
			planDrawView.invalidate();
		}
		menuUndoButton.setEnabled(undoManager.canUndo());
		menuRedoButton.setEnabled(undoManager.canRedo());
		menuDeleteButton.setEnabled(planDrawView.canDelete());
	}

	/**
	 * 	Pops latest operation from redo stack and executes it.
	 */
	private void onRedo() {
		UndoManager undoManager = getUndoManager();
		if(undoManager.canRedo()) {
			deselectAll();
			undoManager.redo();
			planDrawView.invalidate();
		}
		menuUndoButton.setEnabled(undoManager.canUndo());
		menuRedoButton.setEnabled(undoManager.canRedo());
		menuDeleteButton.setEnabled(planDrawView.canDelete());
	}

	/**
	 * 	Shows or hides the grid; the choice is kept in the plan.
	 */
	private void onToggleGrid() {
		plan.setGridVisible(!plan.isGridVisible());
		planGridView.setVisibility(plan.isGridVisible() ? View.VISIBLE : View.INVISIBLE);
		menuGridButton.setActivated(plan.isGridVisible());
	}

	/**
	 * 	The measurement notification handler.
	 * 	@param distance		The distance in meters received from the device.
	 */
	private void onMeasurement(float distance) {

		// The device value is converted from meters to millimeters before it reaches the popup.
		float convertDistance=distance * 1000.0F;
		if(deviceStatusView != null)
			deviceStatusView.showMessage_MeasureReceived();

		// In single measure mode the value belongs to the selected wall.
		if(actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Line
				&& planDrawView.getSelectedWall() == null) {
			Toast.makeText(this, R.string.please_select_first_a_wall_to_measure, Toast.LENGTH_SHORT).show();
			return;
		}
		// In the measure mode the value is committed to the field it is meant for.
		popupLayerView.setMeasureValue(convertDistance, actionMode == PlanActionMode.Measure);
	}

	@Override
	protected void onPause() {
		// Pairs with the registrations in onResume.
		btDeviceManager.removeOnBTDeviceListener(this);
		savePlan();
		getUndoManager().removeUndoStackChangedNotification(this);

		super.onPause();
	}

	/**
	 * 	Saves the current plan.
	 */
	private void savePlan() {
		if(project != null && plan != null) {
			IProjectManager projectmgr = FloorPlanApp.getProjectManager(this);
			plan.setModified(true);
			project.setModified(true);
			projectmgr.savePlan(project, plan);
		}
	}

	private void showMenus(boolean show) {
		showViewAnimated(this.menuLeft, show);
		showViewAnimated(this.menuBottom, show);
		showViewAnimated(this.menuRight, show);
	}

	/**
	 * 	Saves the activity state before it is killed by the android os.
	 * 	@param outState	The bundle containing the activity state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(project != null) {
			outState.putString(KEY_PROJECT_ID, project.getIdentifier());
		}

		if(plan != null) {
			outState.putString(KEY_PLAN_ID, plan.getIdentifier());
		}
	}

	@Override
	protected void onSofKeyboardChanged(boolean isOpen) {
		// The side and bottom menus are hidden while the soft keyboard is open and shown again
		// when it closes.
		showMenus(!isOpen);
		super.onSofKeyboardChanged(isOpen);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The preselected note is applied once and then cleared, so later resumes keep the user's
		// own selection.
		if(preselectedNote != null) {
			planDrawView.selectNote(preselectedNote);
			preselectedNote = null;
		}

		// Init Bluetooth / Register callback
		btDeviceManager = FloorPlanApp.getBTDeviceManager(this);
		btDeviceManager.addOnBTDeviceListener(this);
		getUndoManager().registerUndoStackChangedNotification(this);
	}

	/**
	 * 	When the window gains focus without an action mode, opens the create menu.
	 */
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus == true) {
			if(actionMode == PlanActionMode.None)
				menuHandler.setActionMode(PlanActionMode.Draw);
		}
	}

	@Override public void onClick(View view) {
		switch(view.getId()) {
			case R.id.menu_undo:
				onUndo();
				break;
			case R.id.menu_redo:
				onRedo();
				break;
			case R.id.menu_delete:
				onDelete();
				break;
			case R.id.menu_grid:
				onToggleGrid();
				break;
			case R.id.menu_calculator:
				popupLayerView.showCalculatorPopup(!popupLayerView.isCalculatorPopupVisible());
				menuCalculatorButton.setActivated(popupLayerView.isCalculatorPopupVisible());
				break;
			case R.id.menu_navigator:
				popupLayerView.showNavigatorPopup(!popupLayerView.isNavigatorPopupVisible());
				break;
			case R.id.menu_slide:
				popupLayerView.showDraftPopup(!popupLayerView.isDraftPopupVisible());
				break;
			case R.id.btn_save:
				// The plan details saved a new name.
				setTitle(plan.getName());
				popupLayerView.invalidateNavigatorPopup();
				break;
		}
	}

	/**
	 * 	Provides the image importer.
	 * 	@param receiver		The image type.
	 * 	@param defaultValue	The identifier of the note or plan.
	 * 	@return		The image importer.
	 */
	@Override
	protected ImageImporter getImageImporter(String receiver, String defaultValue) {
		if("IMAGE_TYPE_NOTE".equals(receiver) && plan != null) {
			NoteModel note = plan.getNoteById(defaultValue);
			if(note != null) {
				// The note gets the plan's images folder and becomes the selection, so the popup's
				// importer acts on this note.
				note.setImagesFolder(plan.getImagesFolder());

				planDrawView.selectNote(note);
				return popupLayerView.getImageImporter();
			}
		}
		else if("IMAGE_TYPE_DRAFT".equals(receiver) && plan != null
				&& plan.getIdentifier().equals(defaultValue)) {
			return popupLayerView.showDraftPopup(true);
		}

		return null;
	}

	@Override
	protected void onActionBarItemClick(View view) {
		switch(view.getId()) {
			case R.id.text_nav_menu:
				this.onBackPressed();
				break;

			case R.id.btn_nav_settings:
				onShowSettings();
				break;

			case R.id.icon_nav_arrow:
				showViewAnimated(planDetailsSlideIn, planDetailsSlideIn.getVisibility() != View.VISIBLE);
				break;
		}
		super.onActionBarItemClick(view);
	}
}
