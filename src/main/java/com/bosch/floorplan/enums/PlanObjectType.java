/*
 * Types of plan object with explicit int codes, decoded from a number by fromValue.
 */
package com.bosch.floorplan.enums;

public enum PlanObjectType {
    None(0),
    Stairs(1);

    private int value;

    PlanObjectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only 0 and 1 match; any other code falls back to None.
     */
    public static PlanObjectType fromValue(int value) {
        for (PlanObjectType e : PlanObjectType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return PlanObjectType.None;
    }

}
