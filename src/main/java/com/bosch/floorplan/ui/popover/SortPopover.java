/*
 * Popover that lists three sort keys as tappable text rows and marks the active key with an arrow
 * for its direction. A tap passes the tapped row to a listener and then closes the popover.
 */
package com.bosch.floorplan.ui.popover;

import android.view.View;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.ProjectModel;

/**
 * Popover offering the sort options: name, created, modified.
 */
public class SortPopover extends Popover implements View.OnClickListener {

	private final TextView textName;
	private final TextView textCreated;
	private final TextView textModified;

	private int sortOrder;

	private View.OnClickListener onClickListener;

	public SortPopover(View anchor) {
		this(anchor, R.layout.popover);
	}

	public SortPopover(View anchor, int rootResId) {
		super(anchor, rootResId);

		// The sort rows are inflated into the popover's content, so they are looked up from
		// getContentView rather than from the anchor.
		setContentView(R.layout.sort_popover);
		final View view = getContentView();

		textName = (TextView) view.findViewById(R.id.sort_by_name);
		textName.setOnClickListener(this);
		textCreated = (TextView) view.findViewById(R.id.sort_by_created);
		textCreated.setOnClickListener(this);
		textModified = (TextView) view.findViewById(R.id.sort_by_modified);
		textModified.setOnClickListener(this);

		// sortOrder is still 0 here, so no row gets an arrow unless a sort key constant is 0.
		updateText();
	}

	@Override
	public void onClick(View v) {
		if (onClickListener != null) {
			onClickListener.onClick(v);
		}
		dismiss();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.onClickListener = listener;
	}

	public void setSortOrder(int projectSortOrder) {
		sortOrder = projectSortOrder;
		updateText();
	}

	// The sign of sortOrder gives the direction, its absolute value the sort key.
	private String getArrow(int sortBy) {
		// For example, a sortOrder of minus SORT_BY_NAME puts the down arrow before the name row
		// and an empty string before the other two.
		return Math.abs(sortOrder) == sortBy ? getContext().getString(
				sortOrder > 0 ? R.string.arrow_up : R.string.arrow_down) : "";
	}

	private void updateText() {
		if (textName != null) {
			textName.setText(getArrow(ProjectModel.SORT_BY_NAME)
					+ getContext().getString(R.string.name));
			textCreated.setText(getArrow(ProjectModel.SORT_BY_CREATED)
					+ getContext().getString(R.string.created));
			textModified.setText(getArrow(ProjectModel.SORT_BY_MODIFIED)
					+ getContext().getString(R.string.modified));
		}
	}
}
