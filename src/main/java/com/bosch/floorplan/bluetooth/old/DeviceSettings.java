/*
 * Holds a device's seven settings as plain ints. They are either copied one by one from a
 * SettingsMessage or filled in through the setters after the empty constructor. No value is
 * checked or converted. angleUnit and measurementUnit stay ints and are not turned into AngleUnit
 * or DistanceUnit here.
 */
package com.bosch.floorplan.bluetooth.old;

import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;

import java.io.Serializable;

public class DeviceSettings implements Serializable {

	/**
	 * A fixed value keeps stored instances readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int angleUnit;
	private int backlightMode;
	private int dispRotationEnabled;
	private int laserPointerEnabled;
	private int measurementUnit;
	private int speakerEnabled;
	private int spiritLevelEnabled;

	public DeviceSettings() {
	}

	/**
	 * settingsMsg must not be null, since its getters are called directly. The empty constructor
	 * runs first, then each getter's result is stored unchanged.
	 */
	public DeviceSettings(SettingsMessage settingsMsg) {
		this();
		spiritLevelEnabled = settingsMsg.getSpiritLevelEnabled();
		dispRotationEnabled = settingsMsg.getDispRotationEnabled();
		speakerEnabled = settingsMsg.getSpeakerEnabled();
		laserPointerEnabled = settingsMsg.getLaserPointerEnabled();
		backlightMode = settingsMsg.getBacklightMode();
		angleUnit = settingsMsg.getAngleUnit();
		measurementUnit = settingsMsg.getMeasurementUnit();
	}

	public int getAngleUnit() {
		return angleUnit;
	}

	public int getBacklightMode() {
		return backlightMode;
	}

	public int getDispRotationEnabled() {
		return dispRotationEnabled;
	}

	public int getLaserPointerEnabled() {
		return laserPointerEnabled;
	}

	public int getMeasurementUnit() {
		return measurementUnit;
	}

	public int getSpeakerEnabled() {
		return speakerEnabled;
	}

	public int getSpiritLevelEnabled() {
		return spiritLevelEnabled;
	}

	public void setAngleUnit(int angleUnit) {
		this.angleUnit = angleUnit;
	}

	public void setBacklightMode(int backlightMode) {
		this.backlightMode = backlightMode;
	}

	public void setDispRotationEnabled(int dispRotationEnabled) {
		this.dispRotationEnabled = dispRotationEnabled;
	}

	public void setLaserPointerEnabled(int laserPointerEnabled) {
		this.laserPointerEnabled = laserPointerEnabled;
	}

	public void setMeasurementUnit(int measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public void setSpeakerEnabled(int speakerEnabled) {
		this.speakerEnabled = speakerEnabled;
	}

	public void setSpiritLevelEnabled(int spiritLevelEnabled) {
		this.spiritLevelEnabled = spiritLevelEnabled;
	}
}
