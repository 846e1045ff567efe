/*
 * Carries one device report as sixteen plain fields. SyncFactory.popSyncInput fills them in
 * declaration order straight from the frame, both for a single sync answer and for each entry of a
 * sync list. Nothing here checks or converts the values, so they hold exactly what the frame held
 * after each pop.
 */
package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.MtMessage;

/**
 * A measurement or state report from the device. Distances are in metres, the timestamp in
 * seconds of the device's clock, measListIndex the index of the newest entry of its measurement list.
 */
public class SyncInputMessage implements MtMessage {

    /**
     * The nine ints from mode to errors each come from one payload byte. All of them except
     * temperature therefore lie in 0 to 255.
     */
    private int mode;
    private int calcIndicator;
    private int distReference;
    private int angleReference;
    private int configUnits;
    private int soc;
    /**
     * The byte is popped as unsigned and then cast to byte, so the value is signed: a raw byte of
     * 250 gives -6, while a raw 20 stays 20.
     */
    private int temperature;
    private int laserOn;
    private int errors;
    /**
     * result and the four floats after it take four bytes each on the wire, twenty bytes together.
     */
    private float result;
    private float distance1;
    private float distance2;
    private float distance3;
    private float angle;
    /**
     * Filled from a four-byte unsigned field but kept in an int.
     */
    private int timestamp;
    /**
     * Comes from a two-byte field, so it lies in 0 to 65535. It is the last field and ends the
     * 35-byte entry.
     */
    private int measListIndex;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getCalcIndicator() {
        return calcIndicator;
    }

    public void setCalcIndicator(int calcIndicator) {
        this.calcIndicator = calcIndicator;
    }

    public int getDistReference() {
        return distReference;
    }

    public void setDistReference(int distReference) {
        this.distReference = distReference;
    }

    public int getAngleReference() {
        return angleReference;
    }

    public void setAngleReference(int angleReference) {
        this.angleReference = angleReference;
    }

    public int getConfigUnits() {
        return configUnits;
    }

    public void setConfigUnits(int configUnits) {
        this.configUnits = configUnits;
    }

    public int getSoc() {
        return soc;
    }

    public void setSoc(int soc) {
        this.soc = soc;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getLaserOn() {
        return laserOn;
    }

    public void setLaserOn(int laserOn) {
        this.laserOn = laserOn;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public float getResult() {
        return result;
    }

    public void setResult(float result) {
        this.result = result;
    }

    public float getDistance1() {
        return distance1;
    }

    public void setDistance1(float distance1) {
        this.distance1 = distance1;
    }

    public float getDistance2() {
        return distance2;
    }

    public void setDistance2(float distance2) {
        this.distance2 = distance2;
    }

    public float getDistance3() {
        return distance3;
    }

    public void setDistance3(float distance3) {
        this.distance3 = distance3;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getMeasListIndex() {
        return measListIndex;
    }

    public void setMeasListIndex(int measListIndex) {
        this.measListIndex = measListIndex;
    }
}
