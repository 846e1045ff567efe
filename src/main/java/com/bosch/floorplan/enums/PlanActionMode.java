/*
 * Plan interaction modes with hex codes in two blocks: Select through Note sit at 0x1001 to
 * 0x1004, and Background through Preview at 0x2001 to 0x2004. Codes are explicit, so fromValue
 * stays correct if constants are reordered.
 */
package com.bosch.floorplan.enums;

public enum PlanActionMode {
    None(0x00000000),
    Select(0x00001001),
    Draw(0x00001002),
    Measure(0x00001003),
    Note(0x00001004),
    Background(0x00002001),
    Magnifier(0x00002002),
    Navigator(0x00002003),
    Preview(0x00002004);

    private int value;

    PlanActionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over all constants; e.g. 0x1003 gives Measure, while 0x1000 or any unknown code
     * gives None.
     */
    public static PlanActionMode fromValue(int value) {
        for (PlanActionMode e : PlanActionMode.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return PlanActionMode.None;
    }

}
