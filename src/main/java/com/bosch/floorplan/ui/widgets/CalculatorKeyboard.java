/*
 * A 5 by 4 calculator keypad that keeps a running value and one pending binary operation,
 * reporting the formatted value to a listener after each plain key. The right-hand column (divide,
 * multiply, minus, plus, angle) is built activated, and onClick sends activated keys to
 * onActionButton and all other keys to onButton. The angle key swaps multiply, minus and plus for
 * sin, cos and tan by retagging those key views, and the trig keys work on the current value in
 * degrees. Digits are accumulated numerically, with the comma counter tracking fraction entry.
 * displayValue formats the double with up to three decimals and the app's decimal separator.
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

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CalculatorKeyboard extends GridLayout implements View.OnClickListener {

    private static final int TEXT_SIZE_NUBERIC_SP = 42;

    private static final int TEXT_SIZE_DEFAULT_SP = 24;

    /**
     * Pixel margin applied on all four sides of every key.
     */
    private final int mKeySpacing;

    /**
     * Separator chosen by the app. The value 0 means unset, and getDecimalSeparator then falls
     * back to the Dot key's string.
     */
    private char decimalSeparator;

    private OnValueChangeListener mValueChangeListener;

    private final NumberFormat numberFormatter;

    /**
     * Views of the activated right-hand column, which are restyled together when angle mode
     * changes.
     */
    private final ArrayList<View> actionButtons;

    private final static double pi = 3.14159265358979323846;

    /**
     * Tracks fraction entry. 0 means integer digits are being typed, and 1 means the separator was
     * pressed with no fraction digit yet. 2 to 4 mean one to three fraction digits are in, and at
     * 4 further digits are ignored. Pi and Percent set it to 3.
     */
    int comma = 0;

    double value = 0.0;

    /**
     * First operand, held while an operator waits for its second one.
     */
    double operand1 = 0.0;

    /**
     * When true, the next digit or separator starts a fresh number instead of extending value.
     */
    boolean enterNew = true;

    boolean angleMode = false;

    /**
     * True from an operator press until the next Result. It tells Result that value holds the
     * second operand and must be swapped with operand1.
     */
    boolean exchangeOperands = false;

    /**
     * Pending operator. None makes Result leave value unchanged.
     */
    CalAction theOperator = CalAction.None;

    public enum CalAction {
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
        Clear(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_clear),
        Pi(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_pi),
        Percent(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_percent),
        Div(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_division),
        Mul(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_multiplication),
        Sub(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_minus),
        Add(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_plus),
        Sin(TEXT_SIZE_DEFAULT_SP, R.string.keyboard_sin),
        Cos(TEXT_SIZE_DEFAULT_SP, R.string.keyboard_cos),
        Tan(TEXT_SIZE_DEFAULT_SP, R.string.keyboard_tan),
        Angle(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_angle),
        Result(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_equals),
        None(TEXT_SIZE_DEFAULT_SP, 0);

        private final int size;

        private final int resId;

        private CalAction(int size, int resId) {
            this.size = size;
            this.resId = resId;
        }

        public int getResourceId() {
            return resId;
        }

        /**
         * Num_0 to Num_9 are declared first in order, so each digit returns its own number. Every
         * other key returns -1, which onButton uses to tell digits apart.
         */
        public double getValue() {
            if (ordinal() < 10) {
                return ordinal();
            } else {
                return -1;
            }
        }

        public int size() {
            return size;
        }
    }

    public CalculatorKeyboard(Context context) {
        this(context, null);
    }

    public CalculatorKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalculatorKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mKeySpacing = context.getResources().getDimensionPixelSize(
                R.dimen.popover_keyboard_key_spacing);
        actionButtons = new ArrayList<View>();
        // The app's separator is read only when the view gets an Activity context. Otherwise it
        // stays 0 and the Dot string is used.
        if (context instanceof Activity) {
            final AppSettings appSettings = FloorPlanApp.getSettingsManager((Activity) context).getAppSettings();
            setDecimalSeparator(appSettings.getDecimalSeparator());
        }


        final Locale locale;

        locale = Locale.getDefault();

        // Uses the device locale with at most three fraction digits, no grouping and at least one
        // integer digit. In an English locale, 1234.5678 becomes "1234.568" and 0.5 becomes "0.5".
        numberFormatter = NumberFormat.getNumberInstance(locale);
        numberFormatter.setMaximumFractionDigits(3);
        numberFormatter.setMinimumFractionDigits(0);
        numberFormatter.setGroupingUsed(false);
        numberFormatter.setMinimumIntegerDigits(1);


        // Keys are placed row by row, four to a row, so the fourth key of each row lands in the
        // activated action column.
        addKeyViews(CalAction.Clear, CalAction.Pi, CalAction.Percent, CalAction.Div, // Row 1
                CalAction.Num_7, CalAction.Num_8, CalAction.Num_9, CalAction.Mul,// Row 2
                CalAction.Num_4, CalAction.Num_5, CalAction.Num_6, CalAction.Sub,// Row 3
                CalAction.Num_1, CalAction.Num_2, CalAction.Num_3, CalAction.Add,// Row 4
                CalAction.Dot, CalAction.Num_0, CalAction.Result, CalAction.Angle);// Row 5

    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof CalAction) {
            final CalAction calAction = (CalAction) tag;

            // Activation marks the right-hand column, so keys swapped to sin, cos or tan still
            // reach onActionButton.
            if (v.isActivated()) {
                onActionButton(v, calAction);
            } else {
                onButton(calAction);
            }

        }
    }

    public void setDecimalSeparator(char decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }


    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mValueChangeListener = listener;
    }

    private void addKeyView(CalAction key, int x, int y, boolean freeze) {

        final View keyView = inflate(getContext(), R.layout.grid_item_key, null);
        keyView.setOnClickListener(this);
        // Activated keys are collected in actionButtons so that angle mode can restyle them later.
        keyView.setActivated(freeze);


        final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.leftMargin = mKeySpacing;
        params.topMargin = mKeySpacing;
        params.rightMargin = mKeySpacing;
        params.bottomMargin = mKeySpacing;
        params.columnSpec = spec(x);
        params.rowSpec = spec(y);
        setKey(keyView, key);

        addView(keyView, params);
        if (keyView.isActivated()) {
            actionButtons.add(keyView);
        }


    }

    private void addKeyViews(CalAction... keys) {

        for (int n = 0; n < keys.length; ++n) {
            final CalAction key = keys[n];
            // Index n maps to column n % 4 and row n / 4. For example, key 18 (Result) sits at
            // column 2, row 4.
            final int x = n % 4;
            final int y = n / 4;
            final boolean active = (n % 4 == 3);
            addKeyView(key, x, y, active);
        }
    }

    private void displayValue() {
        if (mValueChangeListener != null) {
            // The locale's decimal separator is replaced by the app's one, so the listener always
            // sees the app separator.
            String tempString = numberFormatter.format(value);
            final String separator = getDecimalSeparator().toString();
            tempString = tempString.replace(String.valueOf(
                    DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator()), separator);

            // Keeps typed fraction input visible even when it adds nothing to the value. Typing
            // "1", the separator and "0" gives value 1 with comma 2, which formats as "1", so the
            // separator and one zero are appended to show "1.0". Percent on 100 gives value 1 with
            // comma 3 and shows "1.00".
            if (comma > 0) {
                if (tempString.indexOf(separator) < 0) {
                    tempString = tempString + separator;
                    for (int i = 1; i < comma; i++) {
                        tempString = tempString + "0";
                    }
                }
            }

            mValueChangeListener.onValueChange(tempString);
        }

    }

    private CharSequence getDecimalSeparator() {
        return decimalSeparator != 0 ? (decimalSeparator + "") : getContext().getString(
                CalAction.Dot.getResourceId());
    }

    private void onActionButton(View keyView, CalAction key) {

        if (key == CalAction.Angle) {
            // The angle key's selected flag holds the previous mode, set by setActionKey, so
            // inverting it toggles angle mode.
            angleMode = !keyView.isSelected();
            for (View view : actionButtons) {
                setActionKey(view, angleMode);
            }
        } else {

            // In angle mode only sin, cos and tan act, and the divide key matches neither branch
            // and does nothing. Values are taken as degrees, so 30 then sin shows 0.5.
            if (angleMode && key != CalAction.Div) {
                if (key == CalAction.Sin) {
                    value = Math.sin(value * pi / 180.0);
                } else if (key == CalAction.Cos) {
                    value = Math.cos(value * pi / 180.0);
                } else if (key == CalAction.Tan) {
                    value = Math.tan(value * pi / 180.0);
                }
                // The trig result counts as a finished number: the next digit starts a new one,
                // and any pending operator is left as it was.
                comma = 0;
                enterNew = true;
                displayValue();
            } else if (!angleMode) {
                // A pending operation is worked out first, as Result does, so 10 - 3 + 2 gives 9.
                if (exchangeOperands) {
                    onButton(CalAction.Result);
                }
                // value is copied to operand1 and also kept in value, so pressing Result straight
                // away applies the operator to the number with itself, for example 5 + then Result
                // gives 10.
                theOperator = key;
                operand1 = value;

                comma = 0;
                enterNew = true;
                exchangeOperands = true;
            }
        }
    }

    private void onButton(CalAction key) {

        // Clear resets the current number, the first operand and the pending operator.
        if (key == CalAction.Clear) {
            comma = 0;
            enterNew = true;
            operand1 = 0.0;
            value = 0.0;
            theOperator = CalAction.None;
        } else if (key == CalAction.Pi) {
            value = pi;
            comma = 3;
            enterNew = true;
        } else if (key == CalAction.Percent) {
            value = value / 100.0;
            comma = 3;
            enterNew = true;
        } else if (key.getValue() >= 0) {

            // The first digit after a finished number replaces it instead of extending it.
            if (enterNew) {
                value = 0.0;
                comma = 0;
                enterNew = false;
            }

            final double val = key.getValue();

            // Integer digits shift left, so value 12 then 3 gives 123. Fraction digits land at the
            // next decimal place, so 123, the separator, 5 and 2 give 123.5 and then 123.52.
            if (comma == 0) {
                value = (value * 10.0) + val;
            } else if (comma == 1) {
                value = value + val / 10.0;
                comma = 2;
            } else if (comma == 2) {
                value = value + val / 100.0;
                comma = 3;
            } else if (comma == 3) {
                value = value + val / 1000.0;
                comma = 4;
            }


        } else if (key == CalAction.Dot) {
            // A second separator in the same number is ignored. Pressing it first starts a new
            // number at 0.
            if (comma == 0) {

                comma = 1;

                if (enterNew) {
                    value = 0.0;
                    enterNew = false;
                }
            }
        } else if (key == CalAction.Result) {
            if (theOperator != CalAction.None) {

                double _operand;

                // The swap puts the left operand back in value: 10, minus, 3 gives value 10 and
                // operand1 3, and then 7. A second Result skips the swap and applies the same
                // operator and operand again, giving 4.
                if (exchangeOperands) {
                    exchangeOperands = false;
                    _operand = operand1;
                    operand1 = value;
                    value = _operand;
                }

                switch (theOperator) {
                    case Div:
                        // Division by zero yields infinity or NaN in double arithmetic rather than
                        // throwing.
                        value = value / operand1;
                        break;
                    case Mul:
                        value = value * operand1;
                        break;
                    case Sub:
                        value = value - operand1;
                        break;
                    case Add:
                        value = value + operand1;
                        break;
                }

                enterNew = true;
            }
        }
        // Every plain key, digits included, ends by reporting the new display string.
        displayValue();
    }

    private void setActionKey(View keyView, boolean angleMode) {
        // Marks every action key with the current mode. The angle key reads this mark back on its
        // next press.
        keyView.setSelected(this.angleMode);

        final CalAction calAction = (CalAction) keyView.getTag();

        // Only the multiply, minus and plus keys are retagged to sin, cos and tan and back, while
        // divide and the angle key keep their tags. onClick dispatches on the tag, so this swaps
        // behaviour as well as labels.
        if (angleMode) {
            switch (calAction) {
                case Mul:
                    setKey(keyView, CalAction.Sin);
                    break;
                case Sub:
                    setKey(keyView, CalAction.Cos);
                    break;
                case Add:
                    setKey(keyView, CalAction.Tan);
                    break;
            }
        } else {
            switch (calAction) {
                case Sin:
                    setKey(keyView, CalAction.Mul);
                    break;
                case Cos:
                    setKey(keyView, CalAction.Sub);
                    break;
                case Tan:
                    setKey(keyView, CalAction.Add);
                    break;
            }
        }
    }

    private void setKey(View keyView, CalAction key) {
        keyView.setTag(key);

        final TextView textView = (TextView) keyView.findViewById(R.id.key_text);
        // The angle key shows a drawable instead of text. Every other key gets its enum text size
        // in sp.
        if (key.equals(CalAction.Angle)) {
            textView.setBackgroundResource(R.drawable.btn_angle);
            textView.setText("");
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.size());
            if (key.equals(CalAction.Dot)) {
                // The separator key shows the app's separator rather than the resource string.
                textView.setText(getDecimalSeparator());
            } else {

                textView.setText(key.getResourceId());
            }
        }

    }

    public interface OnKeyListener {

        void onKey(View keyView, CalculatorKeyboard.CalAction key);
    }

    public interface OnValueChangeListener {
        void onValueChange(String value);

        void onEnter();
    }
}
