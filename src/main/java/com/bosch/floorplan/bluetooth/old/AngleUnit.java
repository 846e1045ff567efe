/*
 * Pairs each angle unit with an integer type code; getAngleUnit scans values() for a match and
 * returns null when no code matches.
 */
package com.bosch.floorplan.bluetooth.old;

public enum AngleUnit {

	Degree(1), InchesPerFoot(2), MillimetersPerMeter(3), Percents(4);

	private int typeCode;

	private AngleUnit(int typeCode) {
		this.typeCode = typeCode;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public static AngleUnit getAngleUnit(int typeCode) {
		AngleUnit[] types = values();
		for (int i = 0; i < types.length; i++) {
			if (types[i].getTypeCode() == typeCode)
				return types[i];
		}
		return null;
	}
}
