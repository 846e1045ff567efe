/*
 * Where a touch hit a wall, using the same single-bit codes as LineTouchPos, with Wall taking
 * 0x08.
 */
package com.bosch.floorplan.enums;

public enum WallTouchPos {
    None(0x00000000),
    Start(0x00000001),
    End(0x00000002),
    Wall(0x00000008);

    private int value;

    WallTouchPos(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches exact codes only, so combined flags such as Start|Wall (9) return None.
     */
    public static WallTouchPos fromValue(int value) {
        for (WallTouchPos e : WallTouchPos.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return WallTouchPos.None;
    }

}
