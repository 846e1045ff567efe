/*
 * Wall object sub-types with codes 0 to 7. Codes 1 to 3 carry an "Up" suffix, 4 to 6 the matching
 * "Down" names, and 7 is Breakthrough.
 */
package com.bosch.floorplan.enums;

public enum WallObjectSubType {
    None(0),
    LeftUp(1),
    WingUp(2),
    RightUp(3),
    LeftDown(4),
    WingDown(5),
    RightDown(6),
    Breakthrough(7);

    private int value;

    WallObjectSubType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Exact-match scan; e.g. 5 gives WingDown, and any code above 7 or below 0 gives None.
     */
    public static WallObjectSubType fromValue(int value) {
        for (WallObjectSubType e : WallObjectSubType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return WallObjectSubType.None;
    }

}
