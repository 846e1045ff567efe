/*
 * Holds the seven device settings as plain ints with no range checks. SettingsFactory fills one
 * from an answer frame, and writes each field as one byte when the object is sent to change the
 * settings.
 */
package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.MtMessage;

/**
 * The device settings, as the answer to GetSettingsMessage and as the request that changes them
 * (answered with a SimpleMessage of the set-settings command). Each value is a raw int code.
 */
public class SettingsMessage implements MtMessage {

    /**
     * Every field is written on set-settings, and a field never set stays 0. So a message built
     * from scratch sends 0 for each setting it did not touch, while one started from a received
     * SettingsMessage carries the device's current values for those.
     */
    private int spiritLevelEnabled;
    private int dispRotationEnabled;
    private int speakerEnabled;
    private int laserPointerEnabled;
    private int backlightMode;
    private int angleUnit;
    /**
     * Last byte of the payload in both directions.
     */
    private int measurementUnit;

    public int getSpiritLevelEnabled() {
        return spiritLevelEnabled;
    }

    public void setSpiritLevelEnabled(int spiritLevelEnabled) {
        this.spiritLevelEnabled = spiritLevelEnabled;
    }

    public int getDispRotationEnabled() {
        return dispRotationEnabled;
    }

    public void setDispRotationEnabled(int dispRotationEnabled) {
        this.dispRotationEnabled = dispRotationEnabled;
    }

    public int getSpeakerEnabled() {
        return speakerEnabled;
    }

    public void setSpeakerEnabled(int speakerEnabled) {
        this.speakerEnabled = speakerEnabled;
    }

    public int getLaserPointerEnabled() {
        return laserPointerEnabled;
    }

    public void setLaserPointerEnabled(int laserPointerEnabled) {
        this.laserPointerEnabled = laserPointerEnabled;
    }

    public int getBacklightMode() {
        return backlightMode;
    }

    public void setBacklightMode(int backlightMode) {
        this.backlightMode = backlightMode;
    }

    public int getAngleUnit() {
        return angleUnit;
    }

    public void setAngleUnit(int angleUnit) {
        this.angleUnit = angleUnit;
    }

    public int getMeasurementUnit() {
        return measurementUnit;
    }

    public void setMeasurementUnit(int measurementUnit) {
        this.measurementUnit = measurementUnit;
    }
}
