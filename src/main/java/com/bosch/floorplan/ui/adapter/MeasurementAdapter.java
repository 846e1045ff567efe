/*
 * Shows measurements as list rows with a length, a time and a date, and reports row taps to one
 * listener. Items live in a list owned by the adapter rather than in the ArrayAdapter storage, so
 * every storage method is overridden to use it. The date and time formatters are built from the
 * locale in the app settings and rebuilt by onSettingsChanged, which then redraws all rows. A
 * holder kept in each row's tag carries its views and the position last bound, so a tap reports
 * that position.
 */
package com.bosch.floorplan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.MeasurementModel;
import com.bosch.floorplan.settings.AppSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * List adapter to display measurements.
 */
public class MeasurementAdapter extends ArrayAdapter<MeasurementModel> {

    /**
     * Backing list for every count, lookup and change; the ArrayAdapter's own list stays empty.
     */
    private final List<MeasurementModel> measurements = new ArrayList<MeasurementModel>();
    private final AppSettings appSettings;
    private DateFormat dateFormatter;
    private DateFormat timeFormatter;
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Creates a new instance.
     *
     * @param context     The context to use to get the resources.
     * @param appSettings The app settings to get the user preferences.
     */
    public MeasurementAdapter(Context context, AppSettings appSettings) {
        // No resource id is passed because getView inflates its own layout.
        super(context, 0);
        this.appSettings = appSettings;
        // Builds both formatters before any row can be drawn, since getView needs them.
        onSettingsChanged(this.appSettings);
    }

    @Override
    public void add(MeasurementModel object) {
        // Like addAll and clear, this does not call notifyDataSetChanged, so callers must do so
        // for the list to show the change.
        measurements.add(object);
    }

    @Override
    public void addAll(Collection<? extends MeasurementModel> collection) {
        // A null or empty collection is ignored.
        if (collection != null && collection.size() > 0) {
            measurements.addAll(collection);
        }
    }

    @Override
    public void clear() {
        measurements.clear();
    }

    @Override
    public int getCount() {
        return measurements.size();
    }

    @Override
    public MeasurementModel getItem(int position) {
        return measurements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a holder tag is inflated again instead of reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_measurement, null);
            holder = new ViewHolder(this);
            holder.length = (TextView) convertView.findViewById(R.id.measurement_length);
            holder.time = (TextView) convertView.findViewById(R.id.measurement_time);
            holder.date = (TextView) convertView.findViewById(R.id.measurement_date);

            convertView.setOnClickListener(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MeasurementModel measurement = getItem(position);
        // Stored so a tap on this recycled row reports its current position.
        holder.position = position;
        // format the measurement value
        String length = appSettings.getFormattedUnitValue(measurement.getValue(), true, true, null);
        holder.length.setText(length);
        // format time and date
        formatDate(holder.time, timeFormatter, measurement);
        // The same date of the measurement fills both fields, once with the time format and once
        // with the date format.
        formatDate(holder.date, dateFormatter, measurement);

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return measurements.isEmpty();
    }

    /**
     * Callback when the user settings are changing.
     *
     * @param appSettings The app settings.
     */
    public void onSettingsChanged(AppSettings appSettings) {
        dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, appSettings.getLocale());
        timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, appSettings.getLocale());
        // Redraws the rows so the new locale shows at once.
        notifyDataSetChanged();
    }

    /**
     * Sets the listener called when a measurement is clicked.
     *
     * @param listener The listener.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private void formatDate(TextView textView, DateFormat formatter, MeasurementModel model) {
        Date date = model.getDate();
        String dateStr = formatter.format(date);
        textView.setText(dateStr);
    }

    private static class ViewHolder implements View.OnClickListener {
        private final MeasurementAdapter adapter;
        public TextView length;
        public TextView time;
        public TextView date;
        public int position;

        public ViewHolder(MeasurementAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.onItemClickListener != null) {
                // The listener gets null as the adapter view and the row's view id as id, so it
                // should rely on the position.
                adapter.onItemClickListener.onItemClick(null, v, position, v.getId());
            }
        }
    }

}
