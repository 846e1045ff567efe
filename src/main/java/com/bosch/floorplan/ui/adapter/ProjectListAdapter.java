/*
 * Shows projects as rows with a picture, the name and a created-on line, and marks one selected
 * project as activated. The label and a long date format from the device settings are read once in
 * the constructor and reused for every row.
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
import com.bosch.floorplan.model.ProjectModel;

import java.text.DateFormat;
import java.util.List;

public class ProjectListAdapter extends ArrayAdapter<ProjectModel> {

    // //////////////
    // Inner Classes
    // //////////////

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView details;
    }

    // ////////
    // Members
    // ////////

    private final LayoutInflater inflater;
    /**
     * Long date format as the device settings define it when the adapter is created.
     */
    private final DateFormat dateFormat;
    private final String strCreatedOn;
    private ProjectModel selectedItem;

    // ////////////
    // Constructors
    // ////////////

    public ProjectListAdapter(Context context, List<ProjectModel> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        // Trimmed so that the single space added in getView is the only gap before the date.
        strCreatedOn = context.getString(R.string.created_on).trim();
        dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
    }

    // //////////////////////
    // ArrayAdapter Overrides
    // //////////////////////

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;

        // Only a null view is inflated, so each recycled view is assumed to carry this adapter's
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_project, null);

            view = new ViewHolder();
            view.icon = (ImageView) convertView.findViewById(R.id.icon_preview);
            view.title = (TextView) convertView.findViewById(R.id.txt_title);
            view.details = (TextView) convertView.findViewById(R.id.txt_details);

            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        ProjectModel project = getItem(position);

        view.title.setText(project.getName());

        // Set the line widget with "Created on: date_format"
        String strDate = String.format("%s %s", strCreatedOn, dateFormat.format(project.getCreatedDate()));
        view.details.setText(strDate);

        // A project without an image gets the placeholder, which also replaces a picture left from
        // a recycled row.
        Bitmap image = project.getImage(getContext());
        if (image != null) {
            view.icon.setImageBitmap(image);
        } else {
            view.icon.setImageResource(R.drawable.img_preview_placeholder);
        }

        // Selection is by reference, so an equal but different instance is not marked.
        convertView.setActivated(selectedItem == project);

        return convertView;
    }

    public void setSelectedItem(ProjectModel project) {
        // Always redraws, even when the same project is set again; null clears the selection.
        selectedItem = project;
        notifyDataSetChanged();
    }
}
