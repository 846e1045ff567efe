/*
 * Fills a grid of plans, each tile with a preview, a name and two action icons. A null item stands
 * for the entry that creates a plan: it shows a fixed image and no name, and its icons are hidden.
 * The adapter is the click listener of both icons and forwards each click unchanged to one outer
 * listener; the plan rides in the icon's tag, so the receiver can tell which plan and, by the view
 * id, which action.
 */
package com.bosch.floorplan.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.PlanModel;

import java.util.List;

public class PlanListAdapter extends ArrayAdapter<PlanModel> implements View.OnClickListener {

    // //////////////
    // Inner Classes
    // //////////////

    private static class ViewHolder {
        ImageView imgPlanPreview;
        ImageView iconDeletePlan;
        ImageView iconShowPlan;
        TextView name;
    }

    // ////////
    // Members
    // ////////

    private final LayoutInflater inflater;
    private View.OnClickListener onClickListener;

    // ///////////
    // Constructor
    // ///////////

    public PlanListAdapter(Context context, List<PlanModel> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }

    // //////////////////////
    // ArrayAdapter Overrides
    // //////////////////////

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a null view is inflated, so each recycled view is assumed to carry this adapter's
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item_plan, null);

            holder = new ViewHolder();
            holder.imgPlanPreview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
            holder.iconDeletePlan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
            holder.iconDeletePlan.setOnClickListener(this);
            holder.iconShowPlan = (ImageView) convertView.findViewById(R.id.icon_show_plan_preview);
            holder.iconShowPlan.setOnClickListener(this);
            holder.name = (TextView) convertView.findViewById(R.id.label_plan_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlanModel plan = getItem(position);

        Bitmap previewBitmap = (plan != null ? plan.getThumbImage() : null);

        // a null item stands for the "create plan" entry
        if (plan == null) {
            holder.imgPlanPreview.setImageResource(R.drawable.ic_overview_create_plan);
        } else {
            holder.imgPlanPreview.setImageBitmap(previewBitmap);
        }

        // INVISIBLE rather than GONE keeps the tile layout the same for the create entry.
        holder.iconDeletePlan.setVisibility(plan == null ? View.INVISIBLE : View.VISIBLE);
        // Tags are reset on every bind so a recycled icon never points at the plan shown before.
        holder.iconDeletePlan.setTag(plan);

        holder.iconShowPlan.setVisibility(plan == null ? View.INVISIBLE : View.VISIBLE);
        holder.iconShowPlan.setTag(plan);

        // A null text clears the name left from a recycled tile.
        holder.name.setText(plan != null ? plan.getName() : null);

        return convertView;
    }

    // ///////////////////////////////////
    // View.OnClickListener Implementation
    // ///////////////////////////////////

    @Override
    public void onClick(View view) {
        if (onClickListener != null) {
            // The clicked icon is passed on as is; its tag holds the plan, or null for the create
            // entry.
            onClickListener.onClick(view);
        }
    }

    // /////////////////////
    // Listeners Definition
    // /////////////////////

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

}
