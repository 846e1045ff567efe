/*
 * Draws the selected wall in the middle of a popover and places two labeled buttons around it, one
 * for each wall side. A tap on a button reports First or Second to the delegate. onCreate finds
 * the drawing and both buttons and makes this view their click listener. The three
 * CenterableWidget getters hand those views to the base class, which positions the buttons as
 * satellites of the drawing. setSelectedWall forwards the wall to the drawing, so it needs
 * onCreate to have run. Only the constructor taking a MenuSelectWallSideDelegate stores a
 * delegate; the XML constructors leave it unset.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.WallSideSelection;
import com.bosch.floorplan.model.WallModel;
import com.bosch.floorplan.ui.widgets.CenterableWidget;

public class MenuSelectWallSideView extends MenuWallView {

    // Instance variables -------------------------------------------------------------------------
    private MenuSelectWallSideDelegate delegate;

    private MenuDrawWallView drawWallView;
    private MenuLabelField side1Button;
    private MenuLabelField side2Button;

    // Construction -------------------------------------------------------------------------------
    public MenuSelectWallSideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuSelectWallSideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuSelectWallSideView(Context context, MenuSelectWallSideDelegate delegate) {
        super(context, context.getString(R.string.change_view));
        this.delegate = delegate;
    }

    // OnClickListener overrides ------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Clicks are matched to the buttons by identity. Any other view, such as controls handled
        // by MenuWallView, falls through to the superclass.
        if (v == side1Button) {
            delegate.onSelectWallSide(WallSideSelection.First);
        } else if (v == side2Button) {
            delegate.onSelectWallSide(WallSideSelection.Second);
        } else {
            super.onClick(v);
        }
    }

    // WallMenuLayout overrides -------------------------------------------------------------------
    @Override
    public void setSelectedWall(WallModel _selectedWall) {
        super.setSelectedWall(_selectedWall);
        // drawWallView is assigned in onCreate; the base class's own handling of the wall runs
        // first.
        drawWallView.setSelectedWall(_selectedWall);
    }

    // CenterableMenuView overrides ---------------------------------------------------------------
    @Override
    protected CenterableWidget getCenterWidget() {
        // These getters return null until onCreate has looked the views up.
        return drawWallView;
    }

    @Override
    protected CenterableWidget getSateliteWidget1() {
        return side1Button;
    }

    @Override
    protected CenterableWidget getSateliteWidget2() {
        return side2Button;
    }

    // CenterableLayout overrides -----------------------------------------------------------------
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        // Inflate layout
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_select_wall_side, this);

        // Wall drawing and wall side 1 button
        drawWallView = (MenuDrawWallView) findViewById(R.id.drawWallView);
        side1Button = (MenuLabelField) findViewById(R.id.side1Button);
        side1Button.setOnClickListener(this);

        // Wall side 2 button
        side2Button = (MenuLabelField) findViewById(R.id.side2Button);
        side2Button.setOnClickListener(this);

    }

    // Interface with delegate
    public interface MenuSelectWallSideDelegate {
        /**
         * Implemented by the owner of the popover to learn which side of the wall the user picked.
         */
        void onSelectWallSide(WallSideSelection value);
    }


}
