/*
 * Holds one measurement as plain fields, filled through setters. Only the result's type, value and
 * timestamp can be read back. The component values, their types and timestamps, and the operator
 * and ids have setters only.
 */
package com.bosch.floorplan.bluetooth.old;

/**
 * One measurement taken on a device: the result with its type (a MeasurementType code) and time,
 * up to three component values with their types, and how they were combined (operator).
 */
public class Measurement {

	private String deviceId;
	private int operator;
	/**
	 * PlanActivity.didReceiveMeasurement shows its wrong-mode warning for every type except 1.
	 */
	private int resultType;
	/**
	 * A float keeps about seven significant digits of the result.
	 */
	private float resultValue;
	private long resultTimestamp;
	/**
	 * The numbered fields form three sets: timestamp1, value1 and type1 describe the first
	 * component, and likewise for 2 and 3.
	 */
	private long timestamp1;
	private long timestamp2;
	private long timestamp3;
	private float value1;
	private float value2;
	private float value3;
	private int type1;
	private int type2;
	private int type3;
	private int id;

	public int getResultType() {
		return resultType;
	}

	public float getResultValue() {
		return resultValue;
	}

	public long getResultTimestamp() {
		return resultTimestamp;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public void setResultValue(float resultValue) {
		this.resultValue = resultValue;
	}

	public void setResultTimestamp(long resultTimestamp) {
		this.resultTimestamp = resultTimestamp;
	}

	public void setTimestamp1(long timestamp1) {
		this.timestamp1 = timestamp1;
	}

	public void setTimestamp2(long timestamp2) {
		this.timestamp2 = timestamp2;
	}

	public void setTimestamp3(long timestamp3) {
		this.timestamp3 = timestamp3;
	}

	public void setValue1(float value1) {
		this.value1 = value1;
	}

	public void setValue2(float value2) {
		this.value2 = value2;
	}

	public void setValue3(float value3) {
		this.value3 = value3;
	}

	public void setType1(int type1) {
		this.type1 = type1;
	}

	public void setType2(int type2) {
		this.type2 = type2;
	}

	public void setType3(int type3) {
		this.type3 = type3;
	}

	public void setId(int id) {
		this.id = id;
	}
}
