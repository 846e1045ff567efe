/*
 * Which side of a wall is selected, with None, First and Second coded 0, 1 and 2.
 */
package com.bosch.floorplan.enums;

public enum WallSideSelection {
    None(0),
    First(1),
    Second(2);

    private int value;

    WallSideSelection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only 0, 1 and 2 match; any other code falls back to None.
     */
    public static WallSideSelection fromValue(int value) {
        for (WallSideSelection e : WallSideSelection.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return WallSideSelection.None;
    }

}
