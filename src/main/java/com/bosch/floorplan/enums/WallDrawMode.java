/*
 * Wall drawing modes with explicit codes 0 to 5, decoded from a number by fromValue.
 */
package com.bosch.floorplan.enums;

public enum WallDrawMode {
    None(0),
    Line(1),
    Polygon(2),
    CircularArc(3),
    Rect(4),
    Stairs(5);

    private int value;

    WallDrawMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant; codes outside 0 to 5 fall back to None instead of throwing.
     */
    public static WallDrawMode fromValue(int value) {
        for (WallDrawMode e : WallDrawMode.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return WallDrawMode.None;
    }

}
