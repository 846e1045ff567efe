package com.bosch.floorplan.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.Colors;
import com.bosch.floorplan.ui.utils.ArrayUtils;

/**
 * List adapter to display a list of colors.
 */
public class ColorAdapter extends ArrayAdapter<Integer> {

    private final int strokeWidth;
    private AdapterView.OnItemClickListener onItemClickListener;
    private int selectedColor;

    /**
     * Creates a new instance.
     *
     * @param context The context used to get the resources.
     * @param colors  The colors to display.
     */
    public ColorAdapter(Context context, int[] colors) {
        super(context, 0, ArrayUtils.toObject(colors));
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.color_selector_stroke_width);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;

        // A recycled view without a tag is inflated again rather than cast, so the else branch
        // always finds a ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_color_selector, null);
            view = new ViewHolder(this);
            // The layout background must be a LayerDrawable with layers whose ids are frame and
            // color, or these casts throw ClassCastException. mutate() gives each tile its own
            // colours; drawables from one resource share their state otherwise.
            view.background = (LayerDrawable) convertView.getBackground().mutate();
            view.frame = (GradientDrawable) view.background.findDrawableByLayerId(R.id.frame);
            view.color = (GradientDrawable) view.background.findDrawableByLayerId(R.id.color);
            convertView.setOnClickListener(view);
            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        int color = getItem(position);
        // Stored on every bind because a recycled holder serves different rows; the click reports
        // this position.
        view.position = position;
        view.frame.setColor(getFrameColor(color));
        view.color.setColor(getSolidColor(color));
        view.color.setStroke(strokeWidth, getStrokeColor(color));

        return convertView;
    }

    private int getSolidColor(int color) {
        return (Colors.opaque(color));
    }

    private int getStrokeColor(int color) {
        // Selection compares raw color values, so every entry equal to the selected value is drawn
        // as selected. Unselected rows get stroke 0, which is fully transparent.
        if (color == selectedColor) {
            // a white selection gets a grey stroke to stay visible
            if (color == Color.WHITE) {
                return (Colors.opaque(0xFF9EACB4));
            }
            return (Colors.opaque(Color.WHITE));
        }
        return 0;
    }

    private int getFrameColor(int color) {
        return (color == selectedColor ? Colors.opaque(color) : 0);
    }

    /**
     * Sets the listener to invoke when a color is selected.
     *
     * @param listener The listener.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Sets the selected color.
     *
     * @param color The color to select.
     */
    public void setSelectedColor(int color) {
        // selectedColor starts at 0, so selecting 0 first causes no redraw.
        if (color != selectedColor) {
            selectedColor = color;
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the selected color.
     *
     * @return The current selected color.
     */
    public int getSelectedColor() {
        return selectedColor;
    }

    private static class ViewHolder implements View.OnClickListener {
        private final ColorAdapter adapter;
        public GradientDrawable frame;
        public LayerDrawable background;
        public GradientDrawable color;
        public int position;

        public ViewHolder(ColorAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.onItemClickListener != null) {
                // The listener receives a null parent and the view's id as id, not an item id.
                adapter.onItemClickListener.onItemClick(null, v, position, v.getId());
            }
        }
    }

}
