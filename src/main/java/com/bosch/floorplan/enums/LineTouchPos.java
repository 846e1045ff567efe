/*
 * Names where a touch hit a line segment, each constant carrying an int code that fromValue maps
 * back to a constant.
 */
package com.bosch.floorplan.enums;

public enum LineTouchPos {
    None(0x00000000),
    Start(0x00000001),
    End(0x00000002),
    Center(0x00000008);

    private int value;

    LineTouchPos(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches exact codes only, so a combined value such as Start|End (3) falls back to None.
     */
    public static LineTouchPos fromValue(int value) {
        for (LineTouchPos e : LineTouchPos.values()) {
            if (e.value == value) {
                return e;
            }
        }
        return LineTouchPos.None;
    }

}
