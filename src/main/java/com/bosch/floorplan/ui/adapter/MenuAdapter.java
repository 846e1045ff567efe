/*
 * Feeds the items of a menu resource, built into a Menu by a helper, to a drop-down list. Items,
 * ids and enabled states come straight from that menu. The first item gets a placeholder drop-down
 * row without a holder, while the other items get a title row whose enabled state follows the
 * item. getView returns the same plain row layout whatever the position.
 */
package com.bosch.floorplan.ui.adapter;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.ui.utils.MenuBuilder;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Built once in the constructor; the adapter itself never adds or removes items.
     */
    private final Menu mOptions;

    public interface OnOptionSelectedListener {
        public void onOptionSelected(MenuItem option);
    }

    // //////////
    // ViewHolder
    // //////////

    private static class ViewHolder {
        private TextView text;
    }

    // ///////////
    // Constructor
    // ///////////

    public MenuAdapter(Context context, int menuResId) {
        super(context, 0);
        // Runs after super because getOptions reads the context from the ArrayAdapter.
        mOptions = getOptions(menuResId);
    }

    private Menu getOptions(int optionsId) {
        return MenuBuilder.create(getContext(), optionsId);
    }

    // ////////////////
    // ArrayAdapter API
    // ////////////////

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 ? 0 : 1);
    }

    @Override
    public boolean isEmpty() {
        // Item 0 only feeds the placeholder row, so a menu holding just that item counts as empty.
        return mOptions.size() <= 1;
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return mOptions.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mOptions.getItem(position).getItemId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Some items may be disabled, so the menu is asked per position.
     */
    @Override
    public boolean isEnabled(int position) {
        return mOptions.getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (convertView == null ? View.inflate(getContext(), R.layout.row_option, null)
                : convertView);
    }

    private View getVirtualDropDownView(View convertView) {
        // A view carrying a holder tag is an option row, so it is replaced; the tag is cleared so
        // getDropDownView will not reuse this placeholder.
        if (convertView == null || convertView.getTag() != null) {
            convertView = View.inflate(getContext(), R.layout.row_option_dropdown_virtual, null);
            convertView.setTag(null);
        }

        return convertView;
    }

    private View getDropDownView(int position, View convertView) {
        ViewHolder holder;

        // A null tag marks the placeholder row, which lacks the text view, so a fresh option row
        // is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), R.layout.row_option_dropdown, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.row_option_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MenuItem item = getItem(position);
        // Both the row and its text follow the item's enabled state, so disabled options look and
        // act disabled.
        convertView.setEnabled(item.isEnabled());
        holder.text.setEnabled(item.isEnabled());
        holder.text.setText(item.getTitle());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return (position == 0 ? getVirtualDropDownView(convertView) : getDropDownView(position,
                convertView));
    }

}
