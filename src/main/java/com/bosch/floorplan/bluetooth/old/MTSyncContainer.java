/*
 * Copies the values of one SyncInputMessage into a serializable holder, so the reading lives on
 * independent of the message object. The only constructor takes the message and copies all sixteen
 * values through the setters. After that each field can be read or overwritten on its own. Nothing
 * is validated or converted: the three distances, result and angle stay floats, and the rest stay
 * ints exactly as the message returns them.
 */
package com.bosch.floorplan.bluetooth.old;

import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;

import java.io.Serializable;

/**
 * There is no no-argument constructor, so every instance starts from a message. Standard Java
 * serialization does not need one, because the first non-serializable superclass is Object.
 */
public class MTSyncContainer implements Serializable {

	/**
	 * Fixed so stored instances stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private float angle;
	private int angleReference;
	private int calcIndicator;
	private int configUnits;
	private float distance1;
	private float distance2;
	private float distance3;
	private int distReference;
	private int errors;
	private int laserOn;
	private int mode;
	private float result;
	private int soc;
	private int temperature;
	private int timestamp;

	private int measListIndex;

	public int getMeasListIndex() {
		return measListIndex;
	}

	public void setMeasListIndex(int measListIndex) {
		this.measListIndex = measListIndex;
	}

	/**
	 * A null syncMsg fails with NullPointerException on the first getter call, before any field is
	 * set.
	 */
	public MTSyncContainer(SyncInputMessage syncMsg) {
		setMode(syncMsg.getMode());
		setCalcIndicator(syncMsg.getCalcIndicator());
		setDistReference(syncMsg.getDistReference());
		setAngleReference(syncMsg.getAngleReference());
		setConfigUnits(syncMsg.getConfigUnits());
		setSoc(syncMsg.getSoc());
		setTemperature(syncMsg.getTemperature());
		setResult(syncMsg.getResult());
		setDistance1(syncMsg.getDistance1());
		setDistance2(syncMsg.getDistance2());
		setDistance3(syncMsg.getDistance3());
		setAngle(syncMsg.getAngle());
		setTimestamp(syncMsg.getTimestamp());
		setLaserOn(syncMsg.getLaserOn());
		setErrors(syncMsg.getErrors());
		// measListIndex is copied last, but the order among these setters does not matter, since
		// none of them reads another field.
		setMeasListIndex(syncMsg.getMeasListIndex());
	}

	public float getAngle() {
		return angle;
	}

	public int getAngleReference() {
		return angleReference;
	}

	public int getCalcIndicator() {
		return calcIndicator;
	}

	public int getConfigUnits() {
		return configUnits;
	}

	public float getDistance1() {
		return distance1;
	}

	public float getDistance2() {
		return distance2;
	}

	public float getDistance3() {
		return distance3;
	}

	public int getDistReference() {
		return distReference;
	}

	public int getErrors() {
		return errors;
	}

	public int getLaserOn() {
		return laserOn;
	}

	public int getMode() {
		return mode;
	}

	public float getResult() {
		return result;
	}

	public int getSoc() {
		return soc;
	}

	public int getTemperature() {
		return temperature;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public void setAngleReference(int angleReference) {
		this.angleReference = angleReference;
	}

	public void setCalcIndicator(int calcIndicator) {
		this.calcIndicator = calcIndicator;
	}

	public void setConfigUnits(int configUnits) {
		this.configUnits = configUnits;
	}

	public void setDistance1(float distance1) {
		this.distance1 = distance1;
	}

	public void setDistance2(float distance2) {
		this.distance2 = distance2;
	}

	public void setDistance3(float distance3) {
		this.distance3 = distance3;
	}

	public void setDistReference(int distReference) {
		this.distReference = distReference;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	public void setLaserOn(int laserOn) {
		this.laserOn = laserOn;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setResult(float result) {
		this.result = result;
	}

	public void setSoc(int soc) {
		this.soc = soc;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

}
