/*
 * Pairs each distance unit with an integer type code and finds a unit by code, returning null when
 * none matches.
 */
package com.bosch.floorplan.bluetooth.old;

public enum DistanceUnit {
	
	Meters(0x01),
    Centemeters(0x02),
    Millimeters(0x03),
	Yards(0x04),
	Feet(0x05),
	/**
	 * Code order differs from declaration order, so ordinal() is no substitute for getTypeCode().
	 */
	Inches(0x07),
	FeetFractionalInches(0x06),
	FractionalInches(0x08);
	
	private int typeCode;
    
    DistanceUnit(int typeCode) {
    	this.typeCode = typeCode;
    }
    
	public int getTypeCode() {
		return this.typeCode;
    }
	
	/**
	 * False only for the two fractional-inch units.
	 */
	public boolean isDecimal() {
		
		return this == Meters ||this == Centemeters || this == Millimeters || this == Yards || this == Feet || this == Inches ;
		
	}
	
	public static DistanceUnit getDistanceUnit(int typeCode) {
		DistanceUnit[] types = DistanceUnit.values();
		for (int i = 0; i < types.length; i++) {
			if (types[i].getTypeCode() == typeCode)
				return types[i];
		}
		return null;
	}

}
