package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.MtMessage;

/**
 * Switches the device's automatic sending of measurements on (syncControl 1) or off (0). The
 * device answers with a SyncInputMessage describing its current state.
 */
public class SyncOutputMessage implements MtMessage {

    private int syncControl;

    public int getSyncControl() {
        return syncControl;
    }

    public void setSyncControl(int syncControl) {
        this.syncControl = syncControl;
    }
}
