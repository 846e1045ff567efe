/*
 * Shows one side of a wall in a drawing view where the user can select, add and delete wall
 * objects and notes, with undo and redo, while readings from a Bluetooth distance device go into
 * the popup layer. onCreate inflates the layout and looks up project, plan and wall by identifier,
 * first from saved state and then from the launching intent. It builds a wall side model and hands
 * it to the draw view and popup layer in initWithWallSideModel. The draw view reports selection
 * and scrolling through its delegate methods, which keep the delete, undo and redo buttons and the
 * popups in step. onResume registers for Bluetooth and undo stack callbacks, and onPause removes
 * them and saves the plan.
 */
package com.bosch.floorplan.ui.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.WallActionMode;
import com.bosch.floorplan.enums.WallObjectType;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanModel;
import com.bosch.floorplan.model.ProjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.project.IProjectManager;
import com.bosch.floorplan.ui.fragment.SettingsDialogFragment;
import com.bosch.floorplan.ui.utils.MenuModulHandler;
import com.bosch.floorplan.ui.utils.OnMenuSelectedListener;
import com.bosch.floorplan.ui.utils.UndoManager;
import com.bosch.floorplan.ui.view.DeviceStatusView;
import com.bosch.floorplan.ui.view.WallDrawView;
import com.bosch.floorplan.ui.view.WallPopupLayerView;

import java.util.ArrayList;

/**
 * Activity to display and edit a single side of a wall.
 */
public class WallViewActivity extends AbstractBaseActivity implements
	OnMenuSelectedListener,
	View.OnClickListener,
	WallDrawView.WallDrawViewDelegate,
	BTDeviceManagerImpl.OnBTDeviceListener,
	UndoManager.UndoManagerUndoStackChangedNotification {

	/**
	 * These keys name the intent extras read in unwrapProperties and the bundle entries written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	public static final String KEY_PROJECT_ID = "com.mwaysolutions.boschfloorplan.ui.activity.WallViewActivity.KEY_PROJECT_ID";
	public static final String KEY_PLAN_ID = "com.mwaysolutions.boschfloorplan.ui.activity.WallViewActivity.KEY_PLAN_ID";
	public static final String KEY_WALL_ID = "com.mwaysolutions.boschfloorplan.ui.activity.WallViewActivity.KEY_WALL_ID";
	public static final String KEY_WALL_SIDE = "com.mwaysolutions.boschfloorplan.ui.activity.WallViewActivity.KEY_WALL_SIDE";
	public static final String KEY_PLAN_CREATED = "com.mwaysolutions.boschfloorplan.ui.activity.WallViewActivity.KEY_PLAN_CREATED";

	/**
	 * The wall model.
	 */
	private WallModel wall;

	/**
	 * The wall side model.
	 */
	private WallSideModel wallSide;

	/**
	 * The plan model.
	 */
	private PlanModel plan;

	/**
	 * The project model.
	 */
	private ProjectModel project;

	/**
	 * The menu bottom view.
	 */
	private View menuBottom;

	/**
	 * The menu left view.
	 */
	private View menuLeft;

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
	 * The device status view module.
	 */
	private com.bosch.floorplan.ui.view.DeviceStatusView deviceStatusView;

	/**
	 * The button handler module.
	 */
	private MenuModulHandler menuHandler;

	/**
	 * The wall draw view.
	 */
	private WallDrawView wallDrawView;

	/**
	 * The popup layer view.
	 */
	private WallPopupLayerView popupLayerView;

	/**
	 * The bluetooth device manager.
	 */
	private IBTDeviceManager btDeviceManager;

	/**
	 * The shared wall side model object.
	 */
	private WallSideModel wallSideModel;


	/**
	 *	The action mode property.
	 */
	private WallActionMode actionMode;

	/**
	 * The note type property.
	 */
	private NoteType noteType;

	/**
	 * The object type for the current menu tool; it is reset to None in initWithWallSideModel and
	 * replaced on each menu selection.
	 */
	private WallObjectType objectType;

	/**
	 * Defines a note that shall be preselected when the activity is resumed.
	 */
	private NoteModel preselectedNote;

	/**
	 * Connection and device list changes are not acted on in this activity.
	 */
	@Override public void connectivityStatusChanged(int i) {}
	@Override public void onDeviceConnected(){}
	@Override public void onDeviceDisconnected(){}
	@Override public void onDeviceListChanged(ArrayList<BluetoothDevice> arrayList){}

	/**
	 * A null measurement is ignored. Any result type other than 1 only shows the wrong-mode
	 * warning; the distance itself arrives through onMeasurementResult.
	 */
	@Override public void didReceiveMeasurement(Measurement measurement) {
		if(measurement == null) return;
		if (measurement.getResultType() != 1) {
			if (deviceStatusView != null) {
				deviceStatusView.showWarning_WrongMode();
			}
		}
	}
	/**
	 * The device manager may call back off the UI thread, and Android views must be touched only
	 * on the UI thread, so the update is posted there.
	 */
	@Override public void onMeasurementResult(final float distance) {
		runOnUiThread(new Runnable() {
			public void run() {
				onMeasurement(distance);
			}
		});
	}

	/**
	 * The scrolling argument is not used. The popup layer instead copies the draw view's current
	 * scale and translation, which keeps the popups aligned with the drawing after each scroll.
	 */
	@Override
	public void doScrolling(float scrolling) {
		float scale = wallDrawView.getScaleFactor();
		float x = (float) wallDrawView.getTranslation().getWidth();
		float y = (float) wallDrawView.getTranslation().getHeight();
		popupLayerView.setTranslation(scale, x, y);
	}

	/**
	 * Drag progress needs no handling here.
	 */
	@Override
	public void onDragging() {

	}

	@Override
	public void onDragEnded() {

	}

	@Override
	public void onDragStarted() {

	}

	@Override
	public void onSelectedWallObjectChanged(WallObjectModel wallObject, WallObjectModel prevWallObject) {
		// Here the delete button follows wallDrawView.canDelete(), as on the other paths.
		menuDeleteButton.setEnabled(wallDrawView.canDelete());
		popupLayerView.setSelectedWallObject(wallDrawView.getSelectedWallObject());
	}

	/**
	 * The soft keyboard is closed on each note selection change, and the popup layer gets the
	 * view's current selection rather than the arguments.
	 */
	@Override
	public void onSelectedNoteChanged(NoteModel selectedNote, NoteModel preselectedNote) {
		menuDeleteButton.setEnabled(wallDrawView.canDelete());
		closeSoftKeyboard();
		popupLayerView.setSelectedNote(wallDrawView.getSelectedNote());
	}

	@Override
	public void onShowWallHeightPopover(boolean show) {
		popupLayerView.showWallHeightPopup(show);
	}

	/**
	 * Called by the undo manager after its stack changes. The null checks allow for this arriving
	 * before onCreate has found the buttons.
	 */
	@Override
	public void undoStackChangedNotification() {
		UndoManager undoManager = getUndoManager();

		if(menuUndoButton != null )
			menuUndoButton.setEnabled(undoManager.canUndo());
		if(menuRedoButton != null )
			menuRedoButton.setEnabled(undoManager.canRedo());
		if(menuDeleteButton != null )
			menuDeleteButton.setEnabled(wallDrawView.canDelete());

		// Redraws the wall so the view reflects the changed stack.
		wallDrawView.invalidate();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set View Content
		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.activity_wall_view, null);
		setContentView(contentView);

		deviceStatusView = (DeviceStatusView) this.findViewById(R.id.device_status_view);

		popupLayerView = (WallPopupLayerView) this.findViewById(R.id.wall_popup_layer);
		// Bind popup layer to soft keyboard
		setOnSoftKeyboardListener(popupLayerView);

		wallDrawView = (WallDrawView) this.findViewById(R.id.wall_draw_view);

		menuLeft = this.findViewById(R.id.frame_menu_left);
		menuBottom = this.findViewById(R.id.frame_menu_bottom);
		menuHandler = new MenuModulHandler(contentView);
		menuHandler.setOnToolSelectedListener(this);

		// Register events.
		menuUndoButton = this.findViewById(R.id.menu_undo);
		menuUndoButton.setOnClickListener(this);
		menuRedoButton = this.findViewById(R.id.menu_redo);
		menuRedoButton.setOnClickListener(this);
		menuDeleteButton = this.findViewById(R.id.menu_delete);
		menuDeleteButton.setOnClickListener(this);

		// Configure action bar.
		setupActionBar();
		// The value 3 is passed through to the base class's action bar handling.
		setActionBarMode(3);

		// On recreation, the identifiers stored by onSaveInstanceState are resolved again. A
		// missing side key falls back to the first side, and a missing string key yields null,
		// which stops the chain of lookups.
		if (savedInstanceState != null) {
			String projectId = savedInstanceState.getString(KEY_PROJECT_ID);
			String planId = savedInstanceState.getString(KEY_PLAN_ID);
			String wallId = savedInstanceState.getString(KEY_WALL_ID);
			int value = savedInstanceState.getInt(KEY_WALL_SIDE, WallSideSelection.First.getValue());
			WallSideSelection wallSide = WallSideSelection.fromValue(value);

			IProjectManager projectmgr = FloorPlanApp.getProjectManager(this);

			project = projectmgr.getProjectById(projectId, getDynamicScreenScale());

			if (project != null) {
				plan = project.getPlanById(planId);
				if (plan != null) {
					wall = plan.getWallById(wallId);
					if (wall != null) {
						this.wallSide = WallSideModel.createWithPlan(plan, wall, wallSide);
					}
				}
			}
		}

		// Get data from intent.
		unwrapProperties();

		// Assumes plan was resolved by one of the two lookups, since initWithWallSideModel reads
		// its name.
		initWithWallSideModel(this.wallSide);
	}

	/**
	 * 	Unwraps all activity properties.
	 */
	private void unwrapProperties() {
		// Initialize data from intent.
		Intent intent = getIntent();

		String projectId = intent.getStringExtra(KEY_PROJECT_ID);
		String planId = intent.getStringExtra(KEY_PLAN_ID);
		String wallId = intent.getStringExtra(KEY_WALL_ID);
		int value = intent.getIntExtra(KEY_WALL_SIDE, WallSideSelection.First.getValue());

		WallSideSelection wallSide = WallSideSelection.fromValue(value);

		IProjectManager projectmgr = FloorPlanApp.getProjectManager(this);

		// Each lookup runs only when the previous one succeeded, so wallSide is built only when
		// project, plan and wall are all found.
		project = projectmgr.getProjectById(projectId, getDynamicScreenScale());

		if (project != null) {
			plan = project.getPlanById(planId);
			if (plan != null) {
				wall = plan.getWallById(wallId);
				if (wall != null) {
					this.wallSide = WallSideModel.createWithPlan(plan, wall, wallSide);
				}
			}
		}
	}

	/**
	 * 	Initializes the wall side model for editing.
	 * 	@param _wallSideModel	The wall side model to initialize with.
	 */
	private void initWithWallSideModel(WallSideModel _wallSideModel) {
		// This model backs getUndoManager and onDelete, so it must be set before onResume
		// registers with its undo manager.
		this.wallSideModel = _wallSideModel;

		setTitle(plan.getName());

		// Editing always starts in Select mode with no note or object type, and the menu handler
		// is told so the highlighted tool matches.
		actionMode = WallActionMode.Select;
		objectType = WallObjectType.None;
		noteType = NoteType.None;

		menuHandler.setWallActionMode(actionMode);
		if(wallDrawView != null) {
			wallDrawView.setWallSideModel(_wallSideModel);
			wallDrawView.setActionMode(actionMode);
			wallDrawView.addWallDrawViewDelegate(this);

			// Button states are read once here; later changes arrive through
			// undoStackChangedNotification and the selection callbacks.
			menuDeleteButton.setEnabled(wallDrawView.canDelete());

			menuUndoButton.setEnabled(getUndoManager().canUndo());
			menuRedoButton.setEnabled(getUndoManager().canRedo());
		}

		if(popupLayerView != null) {
			popupLayerView.setWallSideModel(_wallSideModel);
		}
	}

	/**
	 * The wall activity's undo manager
	 * @return The undo manager
	 */
	private UndoManager getUndoManager() {
		// Requires initWithWallSideModel to have run; before that, wallSideModel is null.
		return this.wallSideModel.getUndoManager();
	}

	/**
	 * Each menu element id maps to an action mode, a note type and an object type, and all three
	 * are pushed to the draw view.
	 */
	@Override
	public void onMenuSelected(int elementId) {
		actionMode = this.menuHandler.getWallActionModeForId(elementId);
		wallDrawView.setActionMode(actionMode);

		noteType = this.menuHandler.getNoteTypeForId(elementId);
		wallDrawView.setNoteType(noteType);

		objectType = this.menuHandler.getObjectTypeForId(elementId);
		wallDrawView.setObjectType(objectType);

		// When a tool other than Select is chosen, both selections are cleared, and the delete
		// button state is refreshed to match.
		if(actionMode != WallActionMode.Select) {
			wallDrawView.setSelectedWallObject(null);
			wallDrawView.setSelectedNote(null);
		}

		menuDeleteButton.setEnabled(wallDrawView.canDelete());
	}

	/**
	 * Deletes the selected wall object or note from the wall model.
	 */
	private void onDelete() {
		// A selected wall object takes precedence, so one click removes at most one item, and the
		// matching selection is cleared afterwards.
		if(wallDrawView.getSelectedWallObject() != null) {
			wallSideModel.getWall().removeObject(wallDrawView.getSelectedWallObject());
			wallDrawView.setSelectedWallObject(null);
		}
		else if(wallDrawView.getSelectedNote() != null) {
			wallSideModel.getWall().removeNote(wallDrawView.getSelectedNote());
			wallDrawView.setSelectedNote(null);
		}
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
	 * 	Pops latest operation from undo stack and executes it.
	 */
	private void onUndo() {
		UndoManager undoManager = getUndoManager();
		if(undoManager.canUndo()) {
			wallDrawView.setSelectedWallObject(null);
			wallDrawView.setSelectedNote(null);
			undoManager.undo();
			wallDrawView.invalidate();
		}
		menuUndoButton.setEnabled(undoManager.canUndo());
		menuRedoButton.setEnabled(undoManager.canRedo());
		menuDeleteButton.setEnabled(wallDrawView.canDelete());
	}

	/**
	 * 	Pops latest operation from redo stack and executes it.
	 */
	private void onRedo() {
		UndoManager undoManager = getUndoManager();
		if(undoManager.canRedo()) {
			wallDrawView.setSelectedWallObject(null);
			wallDrawView.setSelectedNote(null);
			undoManager.redo();
			wallDrawView.invalidate();
		}
		menuUndoButton.setEnabled(undoManager.canUndo());
		menuRedoButton.setEnabled(undoManager.canRedo());
		menuDeleteButton.setEnabled(wallDrawView.canDelete());
	}

	/**
	 * 	The measurement notification handler.
	 * 	@param distance		The distance in meters received from the device.
	 */
	private void onMeasurement(float distance) {

		// Converts to the unit the popup layer expects by multiplying by 1000; for example, 2.5
		// becomes 2500.0.
		float convertDistance=distance * 1000.0F;
		if(deviceStatusView != null)
			deviceStatusView.showMessage_MeasureReceived();
		popupLayerView.setMeasureValue(convertDistance);
	}

	/**
	 * Undoes the registrations made in onResume. btDeviceManager is first assigned there, so this
	 * relies on onResume having run before.
	 */
	@Override
	protected void onPause() {
		btDeviceManager.removeOnBTDeviceListener(this);
		// Saving on every pause persists edits before the activity can be stopped or killed.
		savePlan();
		getUndoManager().removeUndoStackChangedNotification(this);

		super.onPause();
	}

	/**
	 * 	Saves the current plan.
	 */
	private void savePlan() {
		// Nothing is saved when project or plan could not be resolved. Otherwise both are flagged
		// as modified before the project manager writes the plan.
		if(project != null && plan != null) {
			IProjectManager projectmgr = FloorPlanApp.getProjectManager(this);
			plan.setModified(true);
			project.setModified(true);
			projectmgr.savePlan(project, plan);
		}
	}

	private void showMenus(boolean show) {
		this.showViewAnimated(this.menuLeft, show);
		this.showViewAnimated(this.menuBottom, show);
	}

	/**
	 * 	Saves the activity state before it is killed by the android os.
	 * 	@param outState	The bundle containing the activity state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each identifier is stored only when its field is set, and onCreate treats an absent key
		// as a failed lookup.
		super.onSaveInstanceState(outState);

		if(project != null) {
			outState.putString(KEY_PROJECT_ID, project.getIdentifier());
		}

		if(plan != null) {
			outState.putString(KEY_PLAN_ID, plan.getIdentifier());
		}

		if(wallSide != null) {
			outState.putInt(KEY_WALL_SIDE, wallSide.getWallSide().getValue());
		}

		if(wall != null) {
			outState.putString(KEY_WALL_ID, wall.getIdentifier());
		}
	}

	/**
	 * The left and bottom menus are hidden while the soft keyboard is open and shown again when it
	 * closes.
	 */
	@Override
	protected void onSofKeyboardChanged(boolean isOpen) {
		showMenus(!isOpen);
		super.onSofKeyboardChanged(isOpen);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A preselected note is applied once and then cleared, so later resumes keep whatever the
		// user selected.
		if(preselectedNote != null) {
			wallDrawView.setSelectedNote(preselectedNote);
			preselectedNote = null;
		}

		// Init Bluetooth / Register callback
		btDeviceManager = FloorPlanApp.getBTDeviceManager(this);
		btDeviceManager.addOnBTDeviceListener(this);
		getUndoManager().registerUndoStackChangedNotification(this);
	}

	/**
	 * 	When the window gains focus without an action mode, switches to the object mode.
	 */
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Only the menu handler's highlighted mode is switched to Object; the actionMode field
		// keeps its value here.
		if(hasFocus == true) {
			if(actionMode == WallActionMode.None)
				menuHandler.setWallActionMode(WallActionMode.Object);
		}
	}

	/**
	 * Called from the draw view as its delegate; the null check covers calls made before onCreate
	 * creates the handler.
	 */
	@Override
	public void setWallActionMode(WallActionMode mode) {
		if(menuHandler != null)
			menuHandler.setWallActionMode(mode);
	}

	/**
	 * Clicks from views other than the three menu buttons fall through with no effect.
	 */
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
		}
	}

	/**
	 * 	Provides the image importer.
	 * 	@param receiver		The image type.
	 * 	@param defaultValue	The identifier of the note.
	 * 	@return		The image importer.
	 */
	@Override
	protected ImageImporter getImageImporter(String receiver, String defaultValue) {
		// Only note images are handled. The note is looked up by the identifier passed as
		// defaultValue, given the plan's images folder and selected, so the popup layer's importer
		// works on that note. Any other case returns null.
		if("IMAGE_TYPE_NOTE".equals(receiver) && wall != null) {
			NoteModel note = wall.getNoteById(defaultValue);
			if(note != null) {
				note.setImagesFolder(plan.getImagesFolder());

				wallDrawView.setSelectedNote(note);
				return popupLayerView.getImageImporter();
			}
		}

		return null;
	}

	@Override
	protected void onActionBarItemClick(View view) {
		// The back entry and the settings button are handled here, and every click is then also
		// passed to the base class.
		switch(view.getId()) {
			case R.id.text_nav_menu:
				this.onBackPressed();
				break;

			case R.id.btn_nav_settings:
				onShowSettings();
				break;
		}
		super.onActionBarItemClick(view);
	}
}
