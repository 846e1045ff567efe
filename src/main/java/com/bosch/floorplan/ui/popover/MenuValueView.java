/*
 * Shows a popover with a column of value fields and an input panel that holds a numeric keyboard
 * and a swipeable list of recorded measurements. Tapping a field's box or label either writes a
 * pending auto-commit measurement into it or starts editing. Editing moves the chosen field to the
 * padded top-left corner, fades out the other fields and slides in the input panel. Keyboard text
 * goes to the edited field, and picking a list entry or pressing enter commits it and ends
 * editing. editingField is the shared state that marks editing, and valueFields and the views
 * exist only once onCreate has run, so fields can be added only after that.
 */
package com.bosch.floorplan.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.measurement.IMeasurementManager;
import com.bosch.floorplan.measurement.OnMeasurementsChangedListener;
import com.bosch.floorplan.model.MeasurementModel;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.adapter.MeasurementAdapter;
import com.bosch.floorplan.ui.utils.Animations;
import com.bosch.floorplan.ui.utils.Screen;
import com.bosch.floorplan.ui.widgets.CenterableWidget;
import com.bosch.floorplan.ui.widgets.NumericKeyboard;
import com.bosch.floorplan.ui.widgets.SwipeFrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MenuValueView extends MenuItemView implements View.OnClickListener, NumericKeyboard.OnValueChangeListener, SwipeFrameLayout.OnDrawerListener, OnMeasurementsChangedListener, AdapterView.OnItemClickListener {
    /**
     * Duration in milliseconds and linear easing for moving a field into and out of the edit
     * position; MenuWallView uses them as well.
     */
    protected static final int TRANSLATE_DURATION = 150;
    protected static final Interpolator TRANSLATE_INTERPOLATOR = new LinearInterpolator();
    private MeasurementAdapter measurementAdapter;
    private View measurementEmpty;
    private ListView measurementList;
    private IMeasurementManager measurementMgr;
    protected SwipeFrameLayout inputContainer;
    protected NumericKeyboard numericKeyboard;
    /**
     * A non-null value means an edit is in progress, and every edit entry point checks it before
     * acting.
     */
    private MenuValueField editingField;
    private TextView swipeText;
    private List<MenuValueField> valueFields;
    private ViewGroup valuesContainer;
    /**
     * Caches the padding in pixels; 0 means it has not been computed yet.
     */
    private int valuesContainerPadding;

    public MenuValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuValueView(Context context, String title) {
        super(context, title);
    }

    /**
     * Does not add the field to a layout, so the caller must place it. The index is the list size
     * after adding, so indexes start at 1: the first field gets 1 and the second gets 2.
     */
    public MenuValueField addValueField(MenuValueField field, String title, String key) {
        valueFields.add(field);
        field.setIndex(valueFields.size());
        field.setOnClickListener(this);
        field.setTitle(title);
        field.setKey(key);
        return field;
    }

    public MenuValueField addValueField(String title, String key) {
        // The constructor gets the size before adding, which is 0 for the first field, but the
        // overload below resets the index to the 1-based value.
        MenuValueField field = new MenuValueField(getContext(), title, key, valueFields.size());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int valuesPadding = Screen.dip2px(4.0F);
        field.setPadding(valuesPadding, valuesPadding, valuesPadding, valuesPadding);
        valuesContainer.addView(field, params);
        return addValueField(field, title, key);
    }

    /**
     * Edits end only if one is open, so subclasses can override onEndEditing without checking the
     * state themselves.
     */
    public final void endEditing() {
        if (isEditing()) {
            onEndEditing();
        }
    }

    public MenuValueField getEditingField() {
        return editingField;
    }

    /**
     * Does a linear search by the 1-based index set in addValueField and returns null when no
     * field matches.
     */
    public MenuValueField getValueField(int index) {
        for (MenuValueField valueField : valueFields) {
            if (valueField.getIndex() == index) {
                return valueField;
            }
        }
        return null;

    }

    public List<MenuValueField> getValueFields() {
        return valueFields;
    }

    /**
     * Returns the first field whose key matches, or null if none does.
     */
    public MenuValueField getValueFieldWithKey(String key) {
        for (MenuValueField valueField : valueFields) {
            if (valueField.getKey().equals(key)) {
                return valueField;
            }
        }
        return null;
    }

    public ViewGroup getValuesContainer() {
        return valuesContainer;
    }

    public boolean isEditing() {
        return editingField != null;
    }

    /**
     * Editing ends before the value is zeroed, so the field is already leaving the edit position
     * when it is cleared.
     */
    public void onActionClear(MenuValueField activeField) {
        endEditing();
        activeField.setValueInMM(0);
    }

    /**
     * The field commits its own input while editingField is still set, and only then does editing
     * end.
     */
    public void onActionEnter(MenuValueField activeField) {
        activeField.onActionEnter();
        endEditing();
    }

    /**
     * The child views of each field carry the field as their tag. The box and the label go to
     * onBoxTab, the clear button clears, and any other id is ignored.
     */
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof MenuValueField) {
            switch (v.getId()) {
                case R.id.boxView:
                case R.id.valueLabel:
                    onBoxTab((MenuValueField) tag);
                    break;
                case R.id.clearButton:
                    onActionClear((MenuValueField) tag);
                    break;
            }
        }
    }

    public void onDrawerExpansionChanged(SwipeFrameLayout layout, boolean opened) {
        // Switches the swipe hint according to whether the drawer is open, then rechecks the
        // empty-list placeholder.
        int textRessourceId = opened ? R.string.scroll_down_to_enter_manual : R.string.scroll_up_to_select_from_list;
        swipeText.setText(textRessourceId);
        handleEmptyMeasurementList();
    }

    public void onEnter() {
        if (editingField != null) {
            onActionEnter(editingField);
        }
    }

    /**
     * List taps matter only while editing. The chosen value goes through setMeasureValue, which
     * commits it into the edited field and ends editing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editingField != null) {
            MeasurementModel measurement = measurementAdapter.getItem(position);
            setMeasureValue(measurement.getValue());
        }
    }

    /**
     * The manager's callback reloads the whole list.
     */
    public void onMeasurementsChanged(IMeasurementManager mgr) {
        updateMeasurementList(mgr.getMeasurements());
    }

    /**
     * Passes the settings to each field and to the adapter, then closes any open edit.
     */
    @Override
    public void onSettingsChanged(AppSettings appSettings) {
        super.onSettingsChanged(appSettings);
        for (MenuValueField valueField : valueFields) {
            valueField.onSettingsChanged(appSettings);
        }
        measurementAdapter.onSettingsChanged(appSettings);
        endEditing();
    }

    /**
     * Shows the keyboard's text in the edited field as it is and ignores it when nothing is being
     * edited.
     */
    public void onValueChange(String value) {
        if (editingField != null) {
            editingField.setDisplayValue(value);
        }
    }

    /**
     * While editing, the value is committed into the edited field. Otherwise the superclass stores
     * it, and onBoxTab reads it back for auto-commit.
     */
    public void setMeasureValue(float measureValue) {
        if (isEditing()) {
            editingField.setValueInMM(measureValue);
            onActionEnter(editingField);
        } else {
            super.setMeasureValue(measureValue);
        }
    }

    public final void startEditing(int index) {
        if (!isEditing()) {
            onStartEditing(index);
        }
    }

    /**
     * Builds 100 entries with values 100.22, 101.22 … 199.22, each stamped with the current time.
     */
    private List<MeasurementModel> generateDemoMeasurements() {
        List<MeasurementModel> list = new ArrayList<MeasurementModel>();
        for (int i = 0; i < 100; i++) {
            list.add(new MeasurementModel((float) (100.22 + i), (new Date()).getTime()));
        }
        return list;
    }

    /**
     * Shows either the list or the empty placeholder, never both.
     */
    private void handleEmptyMeasurementList() {
        if (measurementAdapter.isEmpty()) {
            measurementList.setVisibility(View.GONE);
            measurementEmpty.setVisibility(View.VISIBLE);
        } else {
            measurementList.setVisibility(View.VISIBLE);
            measurementEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the view back to the point saved by the overload below, which stores the view's x and
     * y (its top-left) in the default-center slot.
     */
    private void translate(CenterableWidget widget) {
        widget.view().animate().setDuration(TRANSLATE_DURATION).setInterpolator(TRANSLATE_INTERPOLATOR)
                .x(widget.getDefaultCenter().x).y(widget.getDefaultCenter().y);
    }

    private void translate(CenterableWidget widget, float left, float top) {
        // Saves the current top-left first so the one-argument translate can return the view
        // there.
        widget.setDefaultCenter(widget.view().getX(), widget.view().getY());
        widget.view().animate().setDuration(TRANSLATE_DURATION).setInterpolator(TRANSLATE_INTERPOLATOR).x(left).y(top);
    }

    private void updateMeasurementList(List<MeasurementModel> measurements) {
        // Replaces the adapter contents completely and then updates the placeholder to match the
        // new count.
        measurementAdapter.clear();
        measurementAdapter.addAll(measurements);
        measurementAdapter.notifyDataSetChanged();
        handleEmptyMeasurementList();
    }

    /**
     * Computes 4 dp in pixels on first use. MenuWallView overrides this to return 0.
     */
    protected int getValuesPadding() {
        if (valuesContainerPadding == 0) {
            valuesContainerPadding = Screen.dip2px(4.0F);
        }
        return valuesContainerPadding;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The manager exists only when the context was an Activity. Loading the list right after
        // registering fills it without waiting for a change event.
        if (measurementMgr != null) {
            measurementMgr.registerChangedNotification(this);
            updateMeasurementList(measurementMgr.getMeasurements());
        }
    }
    /**
     * Does nothing while an edit is open.
     */
    protected void onBoxTab(MenuValueField valueField) {
        if (!this.isEditing()){
            // With auto-commit on and a pending value such as 2500, the tapped field takes 2500
            // and commits it. The pending value is then reset to 0 through the superclass, since
            // editing has already ended, and auto-commit is switched off.
            if (this.isAutoCommit() && this.getMeasureValue() > 0){
                valueField.setValueInMM(this.getMeasureValue());
                onActionEnter(valueField);

                this.setMeasureValue(0);
                this.setAutoCommit(false);
            } else {
                this.startEditing(valueField.getIndex());
            }
        }
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        // The input panel starts hidden, and valueFields is created here, so addValueField works
        // only after this method.
        View view = View.inflate(context, R.layout.popover_menu_value, null);
        valuesContainer = (ViewGroup) view.findViewById(R.id.valuesContainer);
        valuesContainer.setPadding(getValuesPadding(), getValuesPadding(), getValuesPadding(), getValuesPadding());
        inputContainer = (SwipeFrameLayout) view.findViewById(R.id.inputContainer);
        inputContainer.setOnDrawerListener(this);
        inputContainer.setVisibility(GONE);
        numericKeyboard = (NumericKeyboard) view.findViewById(R.id.keyboard_numeric);
        numericKeyboard.setOnValueChangeListener(this);
        swipeText = (TextView) view.findViewById(R.id.swipeText);
        // appSettings comes from the superclass and must already be set when this runs.
        measurementAdapter = new MeasurementAdapter(context, appSettings);
        measurementAdapter.setOnItemClickListener(this);
        measurementList = (ListView) view.findViewById(R.id.measurement_list);
        measurementList.setAdapter(measurementAdapter);
        measurementEmpty = view.findViewById(R.id.measurement_empty);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(view, params);
        valueFields = new ArrayList<MenuValueField>();
        if (context instanceof Activity) {
            measurementMgr = FloorPlanApp.getMeasurementManager((Activity) context);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (measurementMgr != null) {
            measurementMgr.unregisterChangedNotification(this);
        }
        endEditing();
        if (inputContainer != null) {
            inputContainer.setVisibility(GONE);
        }
        for (MenuValueField valueField : valueFields) {
            valueField.setVisibility(VISIBLE);
        }
    }

    /**
     * Moves the field back and clears the edit state. It then hides the input panel and resets
     * each field's editing flag. setEnabled(isEnabled()) re-applies each field's current enabled
     * state.
     */
    protected void onEndEditing() {
        if (editingField != null) {
            translate(editingField);
            editingField = null;
        }
        showInputContainer(false);
        for (MenuValueField valueField : valueFields) {
            valueField.setEnabled(valueField.isEnabled());
            valueField.setEditing(false);
        }
    }

    /**
     * The matching field is marked as editing and moved to (padding, padding), with its old
     * position saved for the return. Every other field fades to invisible. If no index matches,
     * editingField stays null, but the keyboard is still cleared and the panel still shown.
     */
    protected void onStartEditing(int index) {
        for (MenuValueField valueField : valueFields) {
            if (valueField.getIndex() == index) {
                valueField.setEditing(true);
                editingField = valueField;
                translate(editingField, getValuesPadding(), getValuesPadding());
            } else {
                Animations.fadeView(valueField, View.INVISIBLE);
            }
        }
        numericKeyboard.clear();
        showInputContainer(true);
    }

    /**
     * Slides the panel in or out; false gives GONE, so the panel takes no space.
     */
    protected void showInputContainer(boolean show) {
        Animations.slideView(inputContainer, show ? View.VISIBLE : View.GONE);
    }
}
