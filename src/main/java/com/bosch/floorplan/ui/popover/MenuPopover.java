/*
 * A titled popover that lists MenuItemViews and shows the chosen one in a container beneath the
 * list. Selections set on the popover (wall, wall object, note, plan object) are forwarded to
 * every item when they are not null. A list click ends editing on all items, passes the current
 * selections to the clicked item and swaps it into the container. Measure values go only to items
 * that are editing.
 */
package com.bosch.floorplan.ui.popover;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.NoteModel;
import com.bosch.floorplan.model.PlanObjectModel;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.ui.adapter.MenuItemAdapter;

public class MenuPopover extends TitlePopover implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private MenuItemView			selectedItemView;

	private MenuItemView[]			items;
	private ViewGroup				itemViewContainer;
	private ListView				menuItemList;

	private MenuItemAdapter			menuItemAdapter;

	/**
	 * This constructor sets up no items, list or container.
	 */
	public MenuPopover(final ViewGroup parent) {
		super(parent);
	}

	public MenuPopover(final ViewGroup parent, final int titleResId,
			final MenuItemView... items) {
		super(parent);

		setTitle(titleResId);
		this.items = items;
		final View contentView = setContentView(R.layout.popover_content_menu);

		itemViewContainer = (ViewGroup) contentView
				.findViewById(R.id.itemViewContainer);
		menuItemAdapter = new MenuItemAdapter(parent.getContext(), items);

		menuItemList = (ListView) contentView.findViewById(R.id.menuItemList);
		menuItemList.setAdapter(menuItemAdapter);
		menuItemAdapter.setOnItemClickListener(this);

		// The first item is shown but not stored as selectedItemView, so showPopupAtPosition
		// pushes no selections until a list item is clicked.
		if (this.items.length > 0) {
			showView(this.items[0]);
		}
	}

	public void endEditing() {
	}

	public void onClick(final View v) {
		Toast.makeText(getContext(), "OnClick()", Toast.LENGTH_LONG).show();
	}

	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Every item stops editing before the switch, not only the item previously shown.
		for (final MenuItemView item : items) {
			item.endEditing();
		}

		selectedItemView = menuItemAdapter.getItem(position);

		// These selection fields come from the base popover. Only non-null ones are pushed, and
		// the measure line and wall side are forwarded only here.
		if (selectedWall != null) {
			selectedItemView.setSelectedWall(selectedWall);
		}
		if (selectedWallObject != null) {
			selectedItemView.setSelectedWallObject(selectedWallObject);
		}
		if (selectedNote != null) {
			selectedItemView.setSelectedNote(selectedNote);
		}
		if (selectedMeasureLine != null) {
			selectedItemView.setSelectedMeasureLine(selectedMeasureLine);
		}
		if (selectedWallSide != null) {
			selectedItemView.setSelectedWallSide(selectedWallSide);
		}

		// The view is added only when it has no parent. Clicking the item already shown keeps it
		// in place rather than re-adding it.
		if (selectedItemView.getParent() == null) {
			showView(selectedItemView);
		}

		menuItemAdapter.setSelectedPosition(position);
	}

	public void setMeasureValue(final float value) {
		super.setMeasureValue(value);
		// A value goes only to items that are editing; with none editing, only the base popover
		// receives it.
		for (final MenuItemView item : items) {
			if (item.isEditing()) {
				item.setMeasureValue(value);
			}
		}
	}

	public void setSelectedNote(final NoteModel selectedNote) {
		super.setSelectedNote(selectedNote);
		// A null selection is not propagated, so the items keep their previous selection.
		if (selectedNote != null) {
			for (final MenuItemView item : items) {
				item.setSelectedNote(selectedNote);
			}
		}
	}

	public void setSelectedPlanObject(final PlanObjectModel selectedPlanObject) {
		super.setSelectedPlanObject(selectedPlanObject);
		if (selectedPlanObject != null) {
			for (final MenuItemView item : items) {
				item.setSelectedPlanObject(selectedPlanObject);
			}
		}
	}

	public void setSelectedWall(final WallModel selectedWall) {
		super.setSelectedWall(selectedWall);
		if (selectedWall != null) {
			for (final MenuItemView item : items) {
				item.setSelectedWall(selectedWall);
			}
		}
	}

	public void setSelectedWallObject(final WallObjectModel selectedWallObject) {
		super.setSelectedWallObject(selectedWallObject);
		if (selectedWallObject != null) {
			for (final MenuItemView item : items) {
				item.setSelectedWallObject(selectedWallObject);
			}
		}
	}

	public void showPopupAtPosition(final int x, final int y) {
		// The clicked item is refreshed before the popup appears, but only with the wall, wall
		// object and note.
		if (selectedItemView != null) {
			if (selectedWall != null) {
				selectedItemView.setSelectedWall(selectedWall);
			}
			if (selectedWallObject != null) {
				selectedItemView.setSelectedWallObject(selectedWallObject);
			}
			if (selectedNote != null) {
				selectedItemView.setSelectedNote(selectedNote);
			}
		}
		super.showPopupAtPosition(x, y);
	}

	public void startEditing() {
	}

	private void showView(final MenuItemView itemView) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Clearing the container first keeps at most one item view in it.
		itemViewContainer.removeAllViews();
		itemViewContainer.addView(itemView, params);
	}

}
