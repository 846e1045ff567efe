/*
 * Rectangle edges as bit flags, one bit per edge, with All set to their union.
 */
package com.bosch.floorplan.enums;

public enum UIRectEdge {
    None(0x00000000),
    Top(0x00000001),
    Left(0x00000002),
    Bottom(0x00000004),
    Right(0x00000008),
    /**
     * 0x0F is Top|Left|Bottom|Right, i.e. 1+2+4+8 = 15.
     */
    All(0x0000000F);

    private int value;

    UIRectEdge(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches exact values only, so a partial combination such as Top|Bottom (5) returns None
     * rather than a set of edges.
     */
    public static UIRectEdge fromValue(int value) {
        for (UIRectEdge e : UIRectEdge.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return UIRectEdge.None;
    }

}
