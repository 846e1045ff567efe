package com.bosch.floorplan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.popover.MenuItemView;

/**
 * Adapter to display menu items.
 */
public class MenuItemAdapter extends ArrayAdapter<MenuItemView> {

    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Starts at 0, so the first item is highlighted until another position is set.
     */
    private int selectedPosition;

    /**
     * Creates a new instance.
     *
     * @param context The context to use to get the resources.
     * @param objects The menu items.
     */
    public MenuItemAdapter(Context context, MenuItemView[] objects) {
        // The superclass inflates this layout and binds the text. getView casts the result to
        // TextView, so the layout root must be a TextView.
        super(context, R.layout.popover_menu_item, objects);
    }

    /**
     * Gets the current selected position.
     *
     * @return The position of the selected item.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);

        // Colors are picked on every bind because a recycled view keeps the previous row's colors.
        int backColorResId = (position == selectedPosition ? R.color.menu_item_selected
                : R.color.menu_item_default);
        int textColorResId = (position == selectedPosition ? R.color.text_menu_item_selected
                : R.color.text_menu_item_default);

        int backColor = getColor(backColorResId);
        int textColor = getColor(textColorResId);

        // A new listener per bind captures this position, so a recycled view reports the row it
        // shows now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives a null parent and the view's id as id.
                onItemClick(null, v, position, v.getId());
            }
        });
        view.setBackgroundColor(backColor);
        view.setTextColor(textColor);

        return view;
    }

    /**
     * Set a listener that will be called when a menu items is clicked.
     *
     * @param listener The listener.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Change the selected position.
     *
     * @param position The position of the item to select.
     */
    public void setSelectedPosition(int position) {
        if (position != selectedPosition) {
            // Redraws only on an actual change.
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the color value of a color resource.
     *
     * @param colorResId The ID of the color resource.
     * @return The color value.
     */
    @SuppressWarnings("deprecation")
    private int getColor(int colorResId) {
        return getContext().getResources().getColor(colorResId);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(parent, view, position, id);
        }
    }

}
