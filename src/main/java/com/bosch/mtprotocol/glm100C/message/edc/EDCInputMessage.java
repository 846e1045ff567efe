package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtMessage;

/**
 * A measurement from a device that reports in EDC messages: the device mode, the list id, the
 * result and up to two components, in metres.
 */
public class EDCInputMessage implements MtMessage {

    private int devMode;
    private int measID;
    private float result;
    private float comp1;
    private float comp2;

    public int getDevMode() {
        return devMode;
    }

    public void setDevMode(int devMode) {
        this.devMode = devMode;
    }

    public int getMeasID() {
        return measID;
    }

    public void setMeasID(int measID) {
        this.measID = measID;
    }

    public float getResult() {
        return result;
    }

    public void setResult(float result) {
        this.result = result;
    }

    public float getComp1() {
        return comp1;
    }

    public void setComp1(float comp1) {
        this.comp1 = comp1;
    }

    public float getComp2() {
        return comp2;
    }

    public void setComp2(float comp2) {
        this.comp2 = comp2;
    }
}
