/*
 * Lists measuring modes with explicit int codes 0 to 4, so a stored code does not depend on
 * declaration order.
 */
package com.bosch.floorplan.enums;

public enum MeasureMode {
    None(0),
    Line(1),
    Point2Point(2),
    Area(3),
    Angle(4);

    private int value;

    MeasureMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant; any code outside 0 to 4 yields None instead of throwing.
     */
    public static MeasureMode fromValue(int value) {
        for (MeasureMode e : MeasureMode.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return MeasureMode.None;
    }

}
