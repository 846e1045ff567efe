/*
 * Kinds of object placed in a wall, with explicit codes 0 to 3 that fromValue decodes.
 */
package com.bosch.floorplan.enums;

public enum WallObjectType {
    None(0),
    Door(1),
    Window(2),
    Energy(3);

    private int value;

    WallObjectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over all constants; an unknown code yields None rather than an exception.
     */
    public static WallObjectType fromValue(int value) {
        for (WallObjectType e : WallObjectType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return WallObjectType.None;
    }

}
