package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtMessage;

/**
 * Switches the automatic sending of measurements on (syncControl 1) or off (0) for devices that
 * report in EDC messages; devMode selects the device mode. The device answers with an EDCInputMessage.
 */
public class EDCOutputMessage implements MtMessage {

    private int syncControl;
    private int devMode;

    public int getSyncControl() {
        return syncControl;
    }

    public void setSyncControl(int syncControl) {
        this.syncControl = syncControl;
    }

    public int getDevMode() {
        return devMode;
    }

    public void setDevMode(int devMode) {
        this.devMode = devMode;
    }
}
