/*
 * Lists the object subtypes in a grid for the wall object selected on one wall side. It lets a tap
 * set the object's subtype. The WallSideModel given at construction decides which side's subtype
 * is highlighted when an object is selected. A tap writes the chosen subtype to the object and
 * moves the highlight. onCreate creates the adapter, so it must run before setSelectedWallObject
 * or any click.
 */
package com.bosch.floorplan.ui.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.WallObjectSubType;
import com.bosch.floorplan.model.WallObjectModel;
import com.bosch.floorplan.model.WallSideModel;
import com.bosch.floorplan.ui.adapter.ObjectSubTypeAdapter;

public class MenuTypeView extends MenuItemView implements AdapterView.OnItemClickListener {

    // Instance variables -------------------------------------------------------------------------
    private GridView subtypeGrid;
    private ObjectSubTypeAdapter subtypeAdapter;
    /**
     * The side is fixed for the life of this view and is read only when choosing the highlighted
     * subtype.
     */
    private final WallSideModel wallSideModel;

    // Construction -------------------------------------------------------------------------------
    public MenuTypeView(Context context, WallSideModel wallSideModel) {
        super(context, context.getString(R.string.type));
        this.wallSideModel = wallSideModel;
    }

    // CenterableLayout overrides -----------------------------------------------------------------
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        // Inflate layout
        LayoutInflater.from(getContext()).inflate(R.layout.popover_object_subtype, this);

        // Init subtype grid
        subtypeAdapter = new ObjectSubTypeAdapter(getContext());
        subtypeAdapter.setOnItemClickListener(this);
        subtypeGrid = (GridView) findViewById(R.id.object_subtype_grid);
        subtypeGrid.setAdapter(subtypeAdapter);

        // End editing
        endEditing();
    }

    // WallObjectMenuLayout overrides -------------------------------------------------------------

    @Override
    public void setSelectedWallObject(WallObjectModel _selectedWallObject) {
        super.setSelectedWallObject(_selectedWallObject);
        // The object is dereferenced here without a check, so a non-null object is required.
        WallObjectSubType activeSubtype = _selectedWallObject.getObjectSubTypeForWallSide(wallSideModel.getWallSide());
        // The adapter first gets the object, then the subtype for this side to mark as selected.
        subtypeAdapter.setObjectModel(_selectedWallObject);
        subtypeAdapter.setSelectedSubtype(activeSubtype);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WallObjectSubType subType = subtypeAdapter.getItem(position);
        // Without a selected object a tap changes neither the model nor the highlight.
        if (getSelectedWallObject() != null) {
            getSelectedWallObject().setObjectSubType(subType);
            subtypeAdapter.setSelectedSubtype(subType);
        }
    }
}
