/*
 * A labeled numeric field for popover menus that stores its value in millimetres and shows it in
 * the active unit. That unit is a custom Converter if one is set, otherwise the unit from
 * AppSettings. A valueInMM of 0 means "no value": the label then shows defaultValueInMM, and the
 * value label and lock button are not activated. Typed text lands in valueDisplay, and
 * onActionEnter converts it back, clamps it to the min and max and stores it. Taps on the box or
 * the clear button go to the listener given to setOnClickListener, with this field as the tapped
 * view's tag.
 */
package com.bosch.floorplan.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.model.Converter;
import com.bosch.floorplan.settings.AppSettings;
import com.bosch.floorplan.ui.utils.Animations;
import com.bosch.floorplan.ui.widgets.CenterableLayout;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MenuValueField extends CenterableLayout implements View.OnClickListener,
        AppSettings.OnSettingsChangedListener {

    // Reference to current settings
    private AppSettings appSettings;

    // Instance members
    private int index;
    private String key;
    private String titleText;
    private String unitText;
    private int unitVisibility;
    private int titleVisibility;
    /**
     * When set, this converter overrides the settings unit for conversion, labeling and decimal
     * places, and settings changes are ignored.
     */
    private Converter customUnit;

    // Controls
    private View boxView;
    private TextView lockButton;
    private ImageView clearButton;
    private TextView titleLabel;
    private TextView valueLabel;
    private TextView unitLabel;
    /**
     * Holds the outside listener; setOnClickListener is overridden to store it here instead of on
     * the View itself.
     */
    private OnClickListener onClickListener;

    // Internal data
    private boolean editing;
    private boolean enterNew;
    /**
     * Zero means unset. setValueInMM turns any non-positive input into 0.
     */
    private double valueInMM;
    /**
     * This value is in the active unit, not millimetres. Both onActionEnter and setValue recompute
     * it from valueInMM.
     */
    private double valueDisplay;
    private double defaultValueInMM;
    /**
     * onCreate sets the range to 0 to 50000 mm; the setters may change it afterwards.
     */
    private double minValueInMM;
    private double maxValueInMM;
    private boolean supportMeasureValue;
    /**
     * Used by formatValue only while customUnit is non-null.
     */
    private int customDecimalPlaces;

    // Construction -------------------------------------------------------------------------------
    public MenuValueField(Context context) {
        // Without attributes, titleVisibility and unitVisibility stay 0, which equals
        // View.VISIBLE.
        super(context);
        onCreate(context);
    }

    public MenuValueField(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initialize must come before onCreate, because onCreate applies the title and unit values
        // it reads.
        initialize(attrs);
        onCreate(context);
    }

    public MenuValueField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
        onCreate(context);
    }

    public MenuValueField(Context context, String title, String key, int index) {
        super(context);

        // Key and index
        this.key = key;
        this.index = index;

        // Create from code
        onCreate(context);
    }

    // Public interface ---------------------------------------------------------------------------

    public double getDefaultValueInMM() {
        return defaultValueInMM;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public TextView getLockButton() {
        return lockButton;
    }

    public TextView getTitleLabel() {
        return titleLabel;
    }

    public Converter getUnit() {
        // A custom unit always wins over the settings unit.
        return customUnit == null ? appSettings.getUnit() : customUnit;
    }

    public TextView getUnitLabel() {
        return unitLabel;
    }

    public double getValueInMM() {
        return valueInMM;
    }

    public TextView getValueLabel() {
        return valueLabel;
    }

    public boolean isSupportMeasureValue() {
        return supportMeasureValue;
    }

    public void onActionEnter() {
        enterNew = true;
        Converter unit = getUnit();
        // Example: if the converted value is 60000 mm with the default range, it is clamped to
        // 50000 and valueDisplay is recomputed, so the label shows the clamped amount. A value
        // below the minimum becomes the minimum, and a result of 0 reads as unset.
        double _valueInMM = unit.toValue(valueDisplay);
        if (_valueInMM < minValueInMM || _valueInMM > maxValueInMM) {
            valueInMM = Math.max(minValueInMM, Math.min(_valueInMM, maxValueInMM));
            valueDisplay = unit.fromValue(valueInMM);
        } else {
            valueInMM = _valueInMM;
        }
        formatValue();
    }

    @Override
    public void onClick(View v) {
        // Disabled fields swallow taps. The tag tells a shared listener which field owns the
        // tapped box or clear button.
        if (isEnabled() && onClickListener != null) {
            v.setTag(this);
            onClickListener.onClick(v);
        }
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        // Fields with a custom unit keep their unit and text when the settings unit changes.
        if (customUnit == null) {
            unitLabel.setText(appSettings.getUnit().getShortName(getContext()));
            setValue();
        }
    }

    public void setCustomDecimalPlaces(int customDecimalPlaces) {
        this.customDecimalPlaces = customDecimalPlaces;
    }

    public void setCustomUnit(Converter _customUnit) {
        if (_customUnit != customUnit) {
            customUnit = _customUnit;
            // The label is renamed only when the converter actually changes, and it uses the
            // display name, whereas the settings unit uses the short name. setValue still runs
            // every time, so the text is reconverted.
            unitLabel.setText(_customUnit.getDisplayName(getContext()));
        }
        setValue();
    }

    public void setDefaultValueInMM(double _defaultValueInMM) {
        defaultValueInMM = _defaultValueInMM;
        // The label shows the new default only while valueInMM is 0.
        setValue();
    }

    public void setDisplayValue(String value) {
        // Text that cannot be parsed yields 0. The raw string is shown as typed and is not
        // reformatted until the next formatValue.
        valueDisplay = parseNumber(value);
        valueLabel.setText(value);
    }

    public void setEditing(boolean _editing) {
        editing = _editing;
        enterNew = true;
        // Any typed but unentered text is discarded, and the label is rebuilt from the stored
        // value.
        setValue();
        Animations.fadeView(clearButton, editing ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Keep the view visible
        setVisibility(View.VISIBLE);

        // Dim the view when disabled
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLocked(boolean locked) {
        lockButton.setText(locked ? R.string.lock_closed : R.string.lock_open);
    }

    public void setMaxValueInMM(double maxValueInMM) {
        this.maxValueInMM = maxValueInMM;
    }

    public void setMinValueInMM(double minValueInMM) {
        this.minValueInMM = minValueInMM;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setSupportMeasureValues(boolean supportMeasureValue) {
        this.supportMeasureValue = supportMeasureValue;
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setValueInMM(double _valueInMM) {
        // Example with the default range: 70000 becomes 50000, while 0 or -5 become 0, meaning the
        // field falls back to its default.
        if (_valueInMM > 0) {
            valueInMM = Math.min(maxValueInMM, Math.max(minValueInMM, _valueInMM));
        } else {
            valueInMM = 0;
        }
        setValue();
    }

    // Internal -----------------------------------------------------------------------------------
    private void formatValue() {
        // Setup the formatter
        NumberFormat format = NumberFormat.getInstance(getLocale());
        // The number of fraction digits follows the settings, or customDecimalPlaces when a custom
        // unit is set.
        format.setMaximumFractionDigits(customUnit == null
                ? appSettings.getDecimalPlaces()
                : customDecimalPlaces);
        // Without grouping, 1234.5 is shown as "1234.5". At least one integer digit keeps the
        // leading zero in "0.5".
        format.setGroupingUsed(false);
        format.setMinimumIntegerDigits(1);

        // Format the number
        String value = format.format(valueDisplay);
        valueLabel.setText(value);
    }

    private Locale getLocale() {
        return Locale.getDefault();
    }

    private double getUnitFactor() {
        return customUnit == null ? appSettings.getUnit().getFactor() : customUnit.getFactor();
    }

    private void initialize(AttributeSet attrs) {
        // Get layout values: title visibility, unit visibility, title, unit
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MenuValueField);
        // The indexes follow the order of the MenuValueField styleable. Both visibilities default
        // to visible when the attribute is absent.
        titleVisibility = attributes.getInt(0, View.VISIBLE);
        unitVisibility = attributes.getInt(1, View.VISIBLE);
        titleText = attributes.getString(2);
        unitText = attributes.getString(3);
        attributes.recycle();
    }

    private void onCreate(Context context) {

        // Inflate layout.
        View view = LayoutInflater.from(context).inflate(R.layout.popover_value_field, this);

        // Get the settings
        if (context instanceof Activity) {
            // With a non-Activity context appSettings stays null.
            appSettings = FloorPlanApp.getSettingsManager((Activity) context).getAppSettings();
        }

        // Set parent enabled
        setEnabled(true);

        // Init data
        editing = false;
        minValueInMM = 0;
        maxValueInMM = 50000;

        // Init lock button
        lockButton = (TextView) view.findViewById(R.id.lockButton);

        // Change title
        titleLabel = (TextView) view.findViewById(R.id.titleLabel);
        titleLabel.setVisibility(titleVisibility);
        if (!TextUtils.isEmpty(titleText)) {
            titleLabel.setText(titleText);
        }

        // Change value
        valueLabel = (TextView) view.findViewById(R.id.valueLabel);

        // Change unit label
        unitLabel = (TextView) view.findViewById(R.id.unitLabel);
        unitLabel.setVisibility(unitVisibility);
        if (!TextUtils.isEmpty(unitText)) {
            unitLabel.setText(unitText);
        }

        // Init settings
        if (appSettings != null) {
            // When settings are available, the settings unit's short name replaces any unit text
            // from XML.
            unitLabel.setText(appSettings.getUnit().getShortName(getContext()));
        }

        // Init clear button
        clearButton = (ImageView) view.findViewById(R.id.clearButton);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(this);

        // Init edit field
        boxView = view.findViewById(R.id.boxView);
        boxView.setOnClickListener(this);
    }

    private double parseNumber(String value) {
        double number = 0.0;
        try {
            // Parse value
            NumberFormat format = NumberFormat.getInstance(getLocale());
            // The string is parsed with the default locale's decimal separator, the same locale
            // formatValue uses, so displayed text parses back.
            number = format.parse(value).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return number;
    }

    private void setValue() {
        Converter unit = getUnit();
        // Example: with valueInMM 0 and a default of 200, the label shows 200 mm in the active
        // unit, and both views stay unactivated to mark it as a default.
        valueDisplay = unit.fromValue(valueInMM > 0 ? valueInMM : defaultValueInMM);
        valueLabel.setActivated(valueInMM > 0);
        lockButton.setActivated(valueInMM > 0);
        formatValue();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Hide clear button
        if (clearButton != null) {
            // This ensures the clear button starts hidden on reattach; the editing flag itself is
            // left unchanged.
            clearButton.setVisibility(View.INVISIBLE);
        }
    }
}
