/*
 * Shows a grid of icons for the subtypes of one wall object and marks the selected subtype as
 * activated. setObjectModel picks the subtype list from the object's type and keeps the object to
 * look up each icon; until it is called the list is empty, so no tile is drawn and getView never
 * reads the missing object. Taps go through a holder in each tile's tag to one listener with the
 * tile position.
 */
package com.bosch.floorplan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.enums.WallObjectSubType;
import com.bosch.floorplan.model.WallObjectModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List adapter to display object subtype.
 */
public class ObjectSubTypeAdapter extends ArrayAdapter<WallObjectSubType> {

    /**
     * List owned by the adapter; cleared and refilled for each new object.
     */
    private final List<WallObjectSubType> types = new ArrayList<WallObjectSubType>();
    private AdapterView.OnItemClickListener onItemClickListener;
    private WallObjectModel obj;
    private WallObjectSubType selectedSubtype;

    /**
     * Creates a new instance.
     *
     * @param context The context to use to get the resources.
     */
    public ObjectSubTypeAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Doors and windows get the same seven subtypes in a fixed order; any other object type gets
     * an empty array, which leaves the grid empty.
     */
    private WallObjectSubType[] getSubTypes(WallObjectModel obj) {
        WallObjectSubType[] types;
        switch (obj.getObjectType()) {
            case Door:
            case Window:
                types = new WallObjectSubType[]{
                        WallObjectSubType.LeftUp, WallObjectSubType.WingUp, WallObjectSubType.RightUp,
                        WallObjectSubType.LeftDown, WallObjectSubType.WingDown, WallObjectSubType.RightDown,
                        WallObjectSubType.Breakthrough};
                break;
            default:
                types = new WallObjectSubType[0];
                break;
        }
        return types;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public WallObjectSubType getItem(int position) {
        return types.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_object_subtype, null);
            holder = new ViewHolder(this);
            holder.icon = (ImageView) convertView.findViewById(R.id.object_subtype_icon);
            convertView.setOnClickListener(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        WallObjectSubType subtype = getItem(position);
        // The object, not the adapter, chooses the image for each subtype.
        int icon = obj.getImageForObjectSubType(subtype);
        holder.icon.setImageResource(icon);
        // Set on every bind so a recycled tile does not keep the mark of another subtype; a null
        // selection leaves all tiles unmarked.
        convertView.setActivated(subtype == selectedSubtype);

        return convertView;
    }

    /**
     * Sets the object used to get the images.
     *
     * @param obj The object.
     */
    public void setObjectModel(WallObjectModel obj) {
        // Compares references: passing the same instance again does nothing, even if its type has
        // changed since.
        if (obj != this.obj) {
            this.obj = obj;
            WallObjectSubType[] array = getSubTypes(obj);
            // Arrays.asList only wraps the array; its items are copied into the owned list below.
            List<WallObjectSubType> types = Arrays.asList(array);
            this.types.clear();
            this.types.addAll(types);
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the selected subtype.
     *
     * @param subtype The subtype to select.
     */
    public void setSelectedSubtype(WallObjectSubType subtype) {
        // Redraws only when the selection really changes.
        if (subtype != selectedSubtype) {
            this.selectedSubtype = subtype;
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the listener called when a subtype is clicked.
     *
     * @param onItemClickListener The listener.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static class ViewHolder implements View.OnClickListener {
        private final ObjectSubTypeAdapter adapter;
        public ImageView icon;
        public int position;

        public ViewHolder(ObjectSubTypeAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.onItemClickListener != null) {
                // The listener gets null as the adapter view and the tile's view id as id; the
                // position, through getItem, is what identifies the subtype.
                adapter.onItemClickListener.onItemClick(null, v, position, v.getId());
            }
        }
    }

}
