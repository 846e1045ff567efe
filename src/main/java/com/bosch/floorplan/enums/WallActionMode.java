/*
 * Wall interaction modes with hex codes; Select, Object and Notes sit at 0x1001 to 0x1003, while
 * Background stands alone at 0x2000.
 */
package com.bosch.floorplan.enums;

public enum WallActionMode {
    None(0x00000000),
    Select(0x00001001),
    Object(0x00001002),
    Notes(0x00001003),
    Background(0x00002000);

    private int value;

    WallActionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Exact-match lookup over all constants; e.g. 0x2000 gives Background, and an unknown code
     * gives None.
     */
    public static WallActionMode fromValue(int value) {
        for (WallActionMode e : WallActionMode.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return WallActionMode.None;
    }

}
