/*
 * A 4 by 3 keypad that builds a typed number as text and reports it through listeners. Each tap is
 * evaluated first, then passed to the key listener: digits and one separator are appended to
 * mValue, while Enter notifies and clears. The value listener gets the whole string after each
 * appended character, and gets an onEnter call on Enter. The separator shown and typed comes from
 * app settings when available, and otherwise from the Dot key's string resource.
 */
package com.bosch.floorplan.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.bosch.floorplan.R;
import com.bosch.floorplan.app.FloorPlanApp;
import com.bosch.floorplan.settings.AppSettings;

public class NumericKeyboard extends GridLayout implements View.OnClickListener {

    private static final int TEXT_SIZE_NUBERIC_SP = 42;

    private static final int TEXT_SIZE_DEFAULT_SP = 24;

    /**
     * Text typed since the last clear, made of digits and at most one separator.
     */
    private final StringBuilder mValue;

    private final int mKeySpacing;

    /**
     * Set once the separator has been typed, so further separator keys are ignored until clear.
     */
    private boolean mIsDecimal;

    private char decimalSeparator;

    private OnKeyListener mKeyListener;

    private OnValueChangeListener mValueChangeListener;

    public enum NumAction {
        Num_0(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_0),
        Num_1(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_1),
        Num_2(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_2),
        Num_3(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_3),
        Num_4(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_4),
        Num_5(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_5),
        Num_6(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_6),
        Num_7(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_7),
        Num_8(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_8),
        Num_9(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_9),
        Dot(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_decimal),
        Enter(TEXT_SIZE_DEFAULT_SP, R.string.enter),
        None(TEXT_SIZE_DEFAULT_SP, 0);

        private final int size;

        private final int resId;

        private NumAction(int size, int resId) {
            this.size = size;
            this.resId = resId;
        }

        public int getResourceId() {
            return resId;
        }

        public int size() {
            return size;
        }
    }

    public NumericKeyboard(Context context) {
        this(context, null);
    }

    public NumericKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumericKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mValue = new StringBuilder();
        mKeySpacing = context.getResources().getDimensionPixelSize(
                R.dimen.popover_keyboard_key_spacing);
        // Settings are read only with an Activity context. Otherwise the separator stays 0 and the
        // resource string is used.
        if (context instanceof Activity) {
            final AppSettings appSettings = FloorPlanApp.getSettingsManager((Activity) context).getAppSettings();
            setDecimalSeparator(appSettings.getDecimalSeparator());
        }
        // Keys are laid out three per row: 7 8 9, 4 5 6, 1 2 3, then separator, 0 and Enter.
        addKeyViews(NumAction.Num_7, NumAction.Num_8, NumAction.Num_9, NumAction.Num_4,
                NumAction.Num_5, NumAction.Num_6, NumAction.Num_1, NumAction.Num_2,
                NumAction.Num_3, NumAction.Dot, NumAction.Num_0, NumAction.Enter);
    }

    /**
     * Resets the text and the separator flag without notifying the value listener.
     */
    public void clear() {
        mValue.setLength(0);
        mIsDecimal = false;
    }

    public String getValue() {
        return mValue.toString();
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof NumAction) {
            final NumAction key = (NumAction) tag;
            // The key is evaluated before the key listener runs, so on an Enter tap that listener
            // sees text that has already been cleared.
            evaluateKey(key);
            onKey(v, key);
        }
    }

    public void setDecimalSeparator(char decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public void setOnKeyListener(OnKeyListener listener) {
        mKeyListener = listener;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mValueChangeListener = listener;
    }

    private void addKeyView(NumAction key, int x, int y) {
        final View keyView = inflate(getContext(), R.layout.grid_item_key, null);
        keyView.setOnClickListener(this);
        // The tag carries the key's action, and onClick dispatches on it.
        keyView.setTag(key);

        final TextView textView = (TextView) keyView.findViewById(R.id.key_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.size());
        if (key.equals(NumAction.Dot)) {
            textView.setText(getDecimalSeparator());
        } else {

            textView.setText(key.getResourceId());
        }

        final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.leftMargin = mKeySpacing;
        params.topMargin = mKeySpacing;
        params.rightMargin = mKeySpacing;
        params.bottomMargin = mKeySpacing;
        params.columnSpec = spec(x);
        params.rowSpec = spec(y);

        addView(keyView, params);
    }

    private void addKeyViews(NumAction... keys) {

        for (int n = 0; n < keys.length; ++n) {
            final NumAction key = keys[n];
            // Index n maps to column n % 3 and row n / 3. For example, Enter at index 11 sits at
            // column 2, row 3.
            final int x = n % 3;
            final int y = n / 3;
            addKeyView(key, x, y);
        }
    }

    private void appendKey(NumAction key) {
        if (key.equals(NumAction.Dot)) {
            mValue.append(getDecimalSeparator());
        } else {
            int resId = key.getResourceId();
            // A digit appends its resource string, so the typed text matches the key's label.
            String character = getContext().getString(resId);
            mValue.append(character);
        }

        // The full text is sent after every appended character, so typing 1, the separator and 5
        // reports "1", "1." and "1.5" when the separator is a dot.
        onValueChange(mValue);
    }

    private void evaluateKey(NumAction key) {
        switch (key) {
            case Enter:
                // onEnter runs before clear, so its listener can still read the typed text through
                // getValue.
                onEnter();
                clear();
                break;
            case Dot:
                // Only the first separator of an entry is appended. A repeated one changes nothing
                // and sends no value update.
                if (!mIsDecimal) {
                    mIsDecimal = true;
                    appendKey(key);
                }
                break;
            default:
                appendKey(key);
                break;
        }
    }

    private CharSequence getDecimalSeparator() {
        // A separator of 0 counts as unset and falls back to the Dot key's string resource.
        return decimalSeparator != 0 ? (decimalSeparator + "") : getContext().getString(
                NumAction.Dot.getResourceId());
    }

    private void onEnter() {
        if (mValueChangeListener != null) {
            mValueChangeListener.onEnter();
        }
    }

    private void onKey(View v, NumAction key) {
        if (mKeyListener != null) {
            mKeyListener.onKey(v, key);
        }
    }

    private void onValueChange(StringBuilder value) {
        if (mValueChangeListener != null) {

            mValueChangeListener.onValueChange(value.toString());
        }
    }

    public interface OnKeyListener {

        void onKey(View keyView, NumericKeyboard.NumAction key);
    }

    public interface OnValueChangeListener {
        void onValueChange(String value);

        void onEnter();
    }
}
