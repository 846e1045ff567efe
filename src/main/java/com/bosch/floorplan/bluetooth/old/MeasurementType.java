/*
 * Pairs each measurement type with an integer code from 0x01 to 0x0A and finds a type by code.
 */
package com.bosch.floorplan.bluetooth.old;

public enum MeasurementType {

    Distance(0x01),
    Area(0x02),
    Volume(0x03),
    Angle(0x04),
    Rail(0x05),
    MinMax(0x06),
    IndirectHeight(0x07),
    IndirectLength(0x08),
    DoubleIndirectHeight(0x09),
    WallArea(0x0A);

    private int typeCode;

    MeasurementType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public static MeasurementType getMeasurementType(int typeCode) {
        MeasurementType[] types = MeasurementType.values();

        // The brace-less loop body is just the if, so null is returned only after all ten
        // constants miss.
        for (int i = 0; i < types.length; i++)
            if (types[i].getTypeCode() == typeCode)
                return types[i];

        return null;
    }
}
