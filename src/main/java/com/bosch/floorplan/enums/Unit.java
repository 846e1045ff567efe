/*
 * Length units, each with a factor meaning "units per millimeter", so millimeters serve as the
 * common base for every conversion. toMillimeter divides by the factor and fromMillimeter
 * multiplies by it, and the Converter methods delegate to these two. Display text comes from a
 * string resource once a Context is supplied, either per constant through setContext or for all
 * constants through values(Context). That context is held on the shared enum singletons, so it
 * affects every later toString call.
 */
package com.bosch.floorplan.enums;

import android.content.Context;
import android.text.TextUtils;

import com.bosch.floorplan.R;
import com.bosch.floorplan.model.Converter;

public enum Unit implements Converter {
    /**
     * Factor is units per millimeter: cm uses 0.1, so toMillimeter(25) = 25 / 0.1 = 250 mm.
     */
    mm(R.string.millimeter, true, 1d, 0),
    cm(R.string.centimeter, true, 0.1d, 1),
    m(R.string.meter, true, 0.001d, 3),
    /**
     * 1/304.8 ft per mm, so fromMillimeter(609.6) = 2 ft.
     */
    ft(R.string.foot, false, 1/304.80d, 3),
    in(R.string.inch, false, 1/25.4d, 2),
    /**
     * The fraction variants reuse the foot and inch factors; they differ only in display resource
     * and short name.
     */
    ftfractin(R.string.foot_inch_fractions, false, 1/304.80d, 3),
    fractin(R.string.inch_fractions, false, 1/25.4d, 2),
    yd(R.string.yards, false, 1/914.40d, 3),
    尺(R.string.taiwanese_foot, false, 1/303.00d, 3);

    private final int resId;
    private final boolean metric;
    private final double factor;
    /**
     * Decimal places exposed through getMaxDecimalPlaces, e.g. 3 for meters so that millimeter
     * resolution is kept.
     */
    private int maxDecimalPlaces;
    /**
     * Shared by everyone using this constant; set by setContext or values(Context) and read only
     * by toString.
     */
    private Context context;

    Unit(int resId, boolean metric, double factor, int maxDecimalPlaces) {
        this.resId = resId;
        this.metric = metric;
        this.factor = factor;
        this.maxDecimalPlaces = maxDecimalPlaces;
    }

    public double toMillimeter(double d) {
        // The mm branch returns the input unchanged, skipping the division by 1.
        return this == mm ? d : d / factor;
    }

    public double fromMillimeter(double d) {
        return this == mm ? d : d * factor;
    }

    @Override
    public int getResourceId() {
        return resId;
    }

    @Override
    public double toValue(double mm) {
        // Converts a value given in this unit into millimeters by delegating to toMillimeter.
        return toMillimeter(mm);
    }

    @Override
    public double fromValue(double value) {
        return fromMillimeter(value);
    }

    @Override
    public double getFactor() {
        return factor;
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(resId);
    }

    @Override
    public String getShortName(Context context) {
        // The fraction variants borrow the plain unit's short name: ftfractin gives "ft" and
        // fractin gives "in".
        return this == ftfractin ? ft.name() : (this == fractin ? in.name() : name());
    }

    public int getMaxDecimalPlaces() {
        return maxDecimalPlaces;
    }

    public boolean isMetric() {
        return metric;
    }

    /**
     * Null or empty input returns mm. valueOf is case-sensitive, so "CM" also falls back to mm.
     */
    public static Unit parseName(String abbrName) {
        if (TextUtils.isEmpty(abbrName)) {
            return mm;
        }

        try {
            return Unit.valueOf(abbrName);
        } catch (IllegalArgumentException e) {
        }

        return mm;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // Falls back to the constant name, e.g. "cm", until a context has been set.
        return context != null ? getDisplayName(context) : name();
    }

    /**
     * Sets the context on every constant before returning them, so after one call toString shows
     * localized names everywhere.
     */
    public static Unit[] values(Context context) {
        Unit[] units = values();
        for (Unit unit : units) {
            unit.setContext(context);
        }
        return units;
    }

}
