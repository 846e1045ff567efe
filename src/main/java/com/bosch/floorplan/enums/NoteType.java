/*
 * Kinds of note, decoded from a number by ordinal position.
 */
package com.bosch.floorplan.enums;

public enum NoteType {
    None,
    Text,
    Image,
    Todos;

    /**
     * Ordinals follow declaration order, so reordering constants changes the mapping; out-of-range
     * input yields None.
     */
    public static NoteType fromOrdinal(int ordinal) {
        for (NoteType e : NoteType.values()) {
            if (e.ordinal() == ordinal) {
                return e;
            }
        }

        return NoteType.None;
    }

}
