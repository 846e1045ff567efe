/*
 * Drives a left-hand tool bar with three optional sub-menus (create, measure, feedback), each
 * opened and closed by a MenuAnimation. Clicks on bar icons and sub-menu icons reach onClick,
 * which sends them to one onModul method per module; programmatic setters go through the same
 * methods. Each onModul method hides the other sub-menus, may toggle its own, remembers the last
 * tool chosen in that module and calls setActiveTool. setActiveTool derives the plan and wall
 * modes from the tool id, marks the module icon as active, swaps its image and notifies the
 * listener when the active tool changes.
 */
package com.bosch.floorplan.ui.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.MeasureMode;
import com.bosch.floorplan.enums.NoteType;
import com.bosch.floorplan.enums.PlanActionMode;
import com.bosch.floorplan.enums.WallActionMode;
import com.bosch.floorplan.enums.WallDrawMode;
import com.bosch.floorplan.enums.WallObjectType;

public class MenuModulHandler 
	implements View.OnClickListener {
	
	/**
	 * Sentinel meaning no tool chosen; it also marks a tool with no icon image in
	 * getToolImageResource.
	 */
	private static final int NONE = 0;
	
	private final ViewGroup menuLeft, 
		menuCreate, 
		menuMeasure, 
		menuFeedback;
	
	private final ImageView iconSelect, 
	iconCreate,
	iconMeasure,
	iconFeedback;
	
	private final MenuAnimation animMenuCreate,
		animMenuFeedback,
		animMenuMeasure; 
	
	/**
	 * Last chosen sub-item id per module, NONE until a sub-item is picked; clicking a module icon
	 * reopens that module with this tool.
	 */
	private int activeTool, createTool, measureTool, feedbackTool;

	private PlanActionMode planActionMode;
	private WallActionMode wallActionMode;
	
	private OnMenuSelectedListener onMenuSelectedListener;
	
	/**
	 * The root must contain frame_menu_left with all four icons, because they are used without
	 * null checks. A missing sub-menu frame hides its icon and leaves its animation null, and
	 * every later use checks for that.
	 */
	public MenuModulHandler(View root)  {
		menuLeft = (ViewGroup)root.findViewById(R.id.frame_menu_left);
		menuCreate = (ViewGroup)root.findViewById(R.id.frame_menu_create);
		menuMeasure = (ViewGroup)root.findViewById(R.id.frame_menu_measure);
		menuFeedback = (ViewGroup)root.findViewById(R.id.frame_menu_feedback);

		iconSelect = (ImageView)menuLeft.findViewById(R.id.menu_select);
			iconSelect.setSelected(true);
		iconCreate = (ImageView)menuLeft.findViewById(R.id.menu_create);
			iconCreate.setSelected(true);
		iconMeasure = (ImageView)menuLeft.findViewById(R.id.menu_measure);
			iconMeasure.setSelected(true);
		iconFeedback = (ImageView)menuLeft.findViewById(R.id.menu_feedback);
			iconFeedback.setSelected(true);
		
		if (menuMeasure != null) {
			animMenuMeasure = new MenuAnimation(menuMeasure);
			setOnClickListeners(menuMeasure);
		} else {
			animMenuMeasure = null;
			iconMeasure.setVisibility(View.GONE);
		}

		if (menuCreate != null) {
			animMenuCreate = new MenuAnimation(menuCreate);
			setOnClickListeners(menuCreate);
		} else {
			animMenuCreate = null;
			iconCreate.setVisibility(View.GONE);
		}
		
		if (menuFeedback != null) {
			animMenuFeedback = new MenuAnimation(menuFeedback);
			setOnClickListeners(menuFeedback);
		} else {
			animMenuFeedback = null;
			iconFeedback.setVisibility(View.GONE);
		}

		setOnClickListeners(menuLeft);
	}
	
	/**
	 * Uses the slow duration, unlike the fast hide the onModul methods use on the other sub-menus.
	 */
	public void closeAllMenus() {
		if (animMenuCreate != null)
			animMenuCreate.hide(iconCreate, MenuAnimation.ANIM_SLOW);
		if (animMenuFeedback != null) {
			animMenuFeedback.hide(iconFeedback, MenuAnimation.ANIM_SLOW);
		}
		if (animMenuMeasure != null) {
			animMenuMeasure.hide(iconMeasure, MenuAnimation.ANIM_SLOW);
		}
	}
	
	/**
	 * Door, window and energy ids fall to None here; they are classified only by
	 * getWallActionModeForId.
	 */
	public PlanActionMode getActionModeForId(int id) {
		switch (id){
			case R.id.menu_measure_area:
			case R.id.menu_measure_angle:
			case R.id.menu_measure_point_to_point:
			case R.id.menu_measure_single: return PlanActionMode.Measure;
			case R.id.menu_select:return PlanActionMode.Select;
			case R.id.menu_feedback_note:
			case R.id.menu_feedback_photo:
			case R.id.menu_feedback_todo: return PlanActionMode.Note;
			case R.id.menu_create_line:
			case R.id.menu_create_rectangle:
			case R.id.menu_create_polygon:
			case R.id.menu_create_stairs: return PlanActionMode.Draw;
			default: return PlanActionMode.None;
		}
	}
	
	public int getActiveTool() {
		return activeTool;
	}
	
	public MeasureMode getMeasureModeForId(int id) {
		switch (id) {
			case R.id.menu_measure_angle: return MeasureMode.Angle;
			case R.id.menu_measure_area: return MeasureMode.Area;
			case R.id.menu_measure_point_to_point: return MeasureMode.Point2Point;
			case R.id.menu_measure_single: return MeasureMode.Line;
			default: return MeasureMode.None;
		}
	}
	
	public NoteType getNoteTypeForId(int id) {
		switch (id) {
			case R.id.menu_feedback_note: return NoteType.Text;
			case R.id.menu_feedback_photo: return NoteType.Image;
			case R.id.menu_feedback_todo: return NoteType.Todos;
			default: return NoteType.None;
		}
	}
		
	public WallObjectType getObjectTypeForId(int id) {
		switch (id) {
			case R.id.menu_create_door: return WallObjectType.Door;
			case R.id.menu_create_window:  return WallObjectType.Window;
			case R.id.menu_create_energy: return WallObjectType.Energy;
			default: return WallObjectType.None;
		}
	}
	
	public OnMenuSelectedListener getOnToolSelectedListener() {
		return this.onMenuSelectedListener;
	}
	
	public WallActionMode getWallActionModeForId(int id) {
		switch (id) {
		case R.id.menu_select: return WallActionMode.Select;
		case R.id.menu_feedback_todo:
		case R.id.menu_feedback_note:
		case R.id.menu_feedback_photo: return WallActionMode.Notes;
		case R.id.menu_create_door:
		case R.id.menu_create_window:
		case R.id.menu_create_energy: return WallActionMode.Object;
		default: return WallActionMode.None;
	}
	}
	
	public WallDrawMode getWallDrawModeForId(int id) {
		switch (id) {
			case R.id.menu_create_line: return WallDrawMode.Line;
			case R.id.menu_create_polygon: return WallDrawMode.Polygon;
			case R.id.menu_create_rectangle: return WallDrawMode.Rect;
			case R.id.menu_create_stairs: return WallDrawMode.Stairs;
			default: return WallDrawMode.None;
		}
	}
	

	/**
	 * Only ImageView children given this listener by setOnClickListeners arrive here; any id that
	 * is not listed is ignored.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
			case R.id.menu_select:
				onModulSelect(id);
				break;
			case R.id.menu_create:
			case R.id.menu_create_line:
			case R.id.menu_create_rectangle:
			case R.id.menu_create_polygon:
			case R.id.menu_create_stairs:
			case R.id.menu_create_door:
			case R.id.menu_create_window:
			case R.id.menu_create_energy:
				// The module icon itself passes NONE, so the module keeps its remembered tool,
				// while a sub-item passes its own id as the new tool.
				onModulCreate(id != R.id.menu_create ? id : 0);
				break;
			case R.id.menu_measure:
			case R.id.menu_measure_single:
			case R.id.menu_measure_point_to_point:
			case R.id.menu_measure_area:
			case R.id.menu_measure_angle:
				onModulMeasure(id != R.id.menu_measure ? id : 0);
				break;
			case R.id.menu_feedback:
			case R.id.menu_feedback_note:
			case R.id.menu_feedback_photo:
			case R.id.menu_feedback_todo:
				onModulFeedback(id != R.id.menu_feedback ? id : 0);
				
				break;
		}
	}

	/**
	 * Follows the click path, so it may open or close a sub-menu just as a click would. None only
	 * clears activeTool, with no listener call, icon change or menu change.
	 */
	public void setActionMode(PlanActionMode actionMode) {
		switch (actionMode) {
			case Select: onModulSelect(R.id.menu_select);
				break;
			case Draw: onModulCreate(createTool);
				break;
			case Measure: onModulMeasure(measureTool);
				break;
			case Note: onModulFeedback(feedbackTool);
				break;
			case None: activeTool = NONE;
				break;
		}
	}
	
	/**
	 * With NONE, the modes and the icon activation stay as they were, but activeTool still changes
	 * and the listener is still notified if it was set before. The listener fires only on a real
	 * change, so choosing the same tool twice notifies once.
	 */
	public void setActiveTool(ImageView icon, int tool) {
		if (tool != NONE) {
			planActionMode = getActionModeForId(tool);
			wallActionMode = getWallActionModeForId(tool);
			
			iconCreate.setActivated(false);
			iconMeasure.setActivated(false);
			iconSelect.setActivated(false);
			iconFeedback.setActivated(false);
			
			icon.setActivated(true);
		}

		int resId = getToolImageResource(tool);
		if (resId != NONE) {
			icon.setImageResource(resId);
		}
		
		if (activeTool != tool) {
			activeTool = tool;
			if (onMenuSelectedListener != null)
				onMenuSelectedListener.onMenuSelected(tool);
		}
	}
	
	public void setCreateButtonEnabled(boolean enabled) {
		iconCreate.setEnabled(enabled);
		setEnabled(menuCreate, enabled);
	}
	
	public void setMeasureButtonEnabled(boolean enabled) {
		iconMeasure.setEnabled(enabled);
		setEnabled(menuMeasure, enabled);
	}
	
	/**
	 * MeasureMode.None matches no case and changes nothing; the same holds for NoteType.None in
	 * setNoteType and for WallActionMode.None in setWallActionMode.
	 */
	public void setMeasureMode(MeasureMode measureMode) {
		switch (measureMode){
			case Angle: onModulMeasure(R.id.menu_measure_angle);
				break;
			case Area: onModulMeasure(R.id.menu_measure_area);
				break;
			case Line: onModulMeasure(R.id.menu_measure_single);
				break;
			case Point2Point: onModulMeasure(R.id.menu_measure_point_to_point);
				break;
		}
	}
	
	public void setNoteButtonEnabled(boolean enabled) {
		iconFeedback.setEnabled(enabled);
		setEnabled(menuFeedback, enabled);
	}
	
	public void setNoteType(NoteType noteType) {
		switch (noteType) {
			case Text: onModulFeedback(R.id.menu_feedback_note);
				break;
			case Image: onModulFeedback(R.id.menu_feedback_photo);
				break;
			case Todos: onModulFeedback(R.id.menu_feedback_todo);
				break;
		}
	}
	
	public void setOnToolSelectedListener(OnMenuSelectedListener onToolSelectedListener) {
		this.onMenuSelectedListener = onToolSelectedListener;
	}
	
	public void setWallActionMode(WallActionMode actionMode) {
		switch (actionMode) {
			case Select:  onModulSelect(R.id.menu_select);
				break;
			// Restores the last create tool, which may be a drawing tool rather than a wall
			// object.
			case Object: onModulCreate(createTool);
				break;
			case Notes: onModulFeedback(feedbackTool); 
				break;
		}
	}
	
	/**
	 * Maps each sub-item id to its drawable; menu_select and the module icons return NONE, so the
	 * icon keeps its current image.
	 */
	private int getToolImageResource(int tool) {
		int resId = NONE;
		switch (tool) {
			case R.id.menu_measure_single: 
				resId = R.drawable.ic_menu_modul_measure_single;
				break;
			case R.id.menu_measure_area: 
				resId = R.drawable.ic_menu_modul_measure_area;
				break;
			case R.id.menu_measure_angle:
				resId = R.drawable.ic_menu_modul_measure_angle;
				break;
			case R.id.menu_measure_point_to_point: 
				resId = R.drawable.ic_menu_modul_measure_point_to_point;
				break;
			case R.id.menu_create_door: 
				resId = R.drawable.ic_menu_modul_create_door;
				break;
			case R.id.menu_create_energy: 
				resId = R.drawable.ic_menu_modul_create_energy;
				break;
			case R.id.menu_create_line: 
				resId = R.drawable.ic_menu_modul_create_line;
				break;
			case R.id.menu_create_polygon: 
				resId = R.drawable.ic_menu_modul_measure_multi;
				break;
			case R.id.menu_create_rectangle: 
				resId = R.drawable.ic_menu_modul_create_rectangle;
				break;
			case R.id.menu_create_stairs: 
				resId = R.drawable.ic_menu_modul_create_stairs;
				break;
			case R.id.menu_create_window: 
				resId = R.drawable.ic_menu_modul_create_window;
				break;
			case R.id.menu_feedback_note: 
				resId = R.drawable.ic_menu_modul_feedback;
				break;
			case R.id.menu_feedback_photo: 
				resId = R.drawable.ic_menu_modul_photos;
				break;
			case R.id.menu_feedback_todo: 
				resId = R.drawable.ic_menu_modul_todo;
				break;
		}
		
		return resId;
	}
	
	private void onModulCreate(int tool) {
		if (animMenuMeasure != null) {
			animMenuMeasure.hide(iconMeasure);
		}
		if (animMenuFeedback != null) {
			animMenuFeedback.hide(iconFeedback);
		}
		
		// The create menu toggles only when its module is already current or no create tool has
		// been chosen yet. For example, the first click on the create icon opens the menu, and
		// picking line closes it (createTool was NONE) and switches to Draw. Clicking the create
		// icon later while in Measure mode goes straight back to line without opening the menu.
		if (planActionMode == PlanActionMode.Draw 
				|| wallActionMode == WallActionMode.Object
				|| createTool == NONE) {
			if (animMenuCreate != null) {
				animMenuCreate.toggle(iconCreate);
			}
		}
		
		if (tool != NONE)
			createTool = tool;
		
		setActiveTool(iconCreate, createTool);
	}
	
	private void onModulFeedback(int tool) {
		if (animMenuMeasure != null) {
			animMenuMeasure.hide(iconMeasure);
		}
		if (animMenuCreate != null) {
			animMenuCreate.hide(iconCreate);
		}
		
		// Same rule as for create: the menu toggles only when Note mode is current or no feedback
		// tool has been chosen yet.
		if (planActionMode == PlanActionMode.Note || feedbackTool == NONE) {
			if (animMenuFeedback != null) {
				animMenuFeedback.toggle(iconFeedback);
			}
		}
		
		if (tool != NONE)
			feedbackTool = tool;
		
		setActiveTool(iconFeedback, feedbackTool);
	}
	
	private void onModulMeasure(int tool) {
		if (animMenuCreate != null) {
			animMenuCreate.hide(iconCreate);
		}
		if (animMenuFeedback != null) {
			animMenuFeedback.hide(iconFeedback);
		}
		
		if (planActionMode == PlanActionMode.Measure || measureTool == NONE) {
			if (animMenuMeasure != null) {
				animMenuMeasure.toggle(iconMeasure);
			}
		}
		
		if (tool != NONE)
			measureTool = tool;
		
		setActiveTool(iconMeasure, measureTool);
	}
	
	/**
	 * Closes every sub-menu and switches to select mode without remembering a tool.
	 */
	private void onModulSelect(int tool) {
		closeAllMenus();
		
		planActionMode = PlanActionMode.Select;
		setActiveTool(iconSelect, tool);
	}
	
	/**
	 * Acts on the ImageView children of inner_frame, or of the frame itself when there is none,
	 * and then on that container; deeper descendants are not changed.
	 */
	private void setEnabled(ViewGroup parent, boolean enabled) {
		if (parent == null) return;
		ViewGroup v = (ViewGroup)parent.findViewById(R.id.inner_frame);
		if (v == null) v = parent;
		
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof ImageView)
				child.setEnabled(enabled);
		}
		
		v.setEnabled(enabled);
	}
	
	/**
	 * Only direct ImageView children get the listener, so icons nested deeper than inner_frame
	 * never reach onClick.
	 */
	private void setOnClickListeners(ViewGroup parent) {
		ViewGroup v = (ViewGroup)parent.findViewById(R.id.inner_frame);
		if (v == null) v = parent;
		
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof ImageView)
				child.setOnClickListener(this);
		}
	}
}
