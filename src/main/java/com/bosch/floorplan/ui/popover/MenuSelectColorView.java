/*
 * Shows the wall colors from WallModel.wallColors in a grid and writes the tapped color into the
 * selected wall. onCreate inflates the layout, builds the adapter and registers this view for item
 * clicks. setSelectedWall copies the wall's current color into the adapter's highlight, and a tap
 * flows through onItemClick into setSelectedColor, which updates both the wall and the highlight.
 * onCreate must run before setSelectedWall, getSelectedColor or setSelectedColor, because
 * colorAdapter is assigned only there.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.ui.adapter.ColorAdapter;

public class MenuSelectColorView extends MenuItemView implements AdapterView.OnItemClickListener {

    // Instance variables -------------------------------------------------------------------------
    private GridView colorGrid;
    private ColorAdapter colorAdapter;

    // Construction -------------------------------------------------------------------------------
    public MenuSelectColorView(Context context) {
        super(context, context.getString(R.string.colors));
    }

    public MenuSelectColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuSelectColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // CenterableLayout overrides -----------------------------------------------------------------
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        // Inflate layout
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_color, this);

        // Init color grid
        colorAdapter = new ColorAdapter(getContext(), WallModel.wallColors);
        // Clicks are reported through the adapter rather than the GridView, and they arrive in
        // onItemClick below.
        colorAdapter.setOnItemClickListener(this);
        colorGrid = (GridView) findViewById(R.id.wall_color);
        colorGrid.setAdapter(colorAdapter);

        // End editing
        endEditing();

    }

    // WallMenuLayout overrides -------------------------------------------------------------------
    @Override
    public void setSelectedWall(WallModel _selectedWall) {
        super.setSelectedWall(_selectedWall);
        // With no wall selected, the adapter keeps whatever color it last highlighted.
        if (_selectedWall != null) {
            setSelectedColor(_selectedWall.getWallColor());
        }
    }

    public int getSelectedColor() {
        return colorAdapter.getSelectedColor();
    }

    /**
     * Without a selected wall only the grid highlight changes, so the value can still be read back
     * through getSelectedColor.
     */
    public void setSelectedColor(int color) {
        if (getSelectedWall() != null) {
            getSelectedWall().setWallColor(color);
        }
        colorAdapter.setSelectedColor(color);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the color ints themselves, indexed by grid position.
        int color = colorAdapter.getItem(position);
        setSelectedColor(color);
    }
}
