package com.bosch.mtprotocol.general.message.echo;

import com.bosch.mtprotocol.MtMessage;

/**
 * Asks the device to send the payload back; the answer is a DoEchoMessage with the same payload.
 */
public class DoEchoMessage implements MtMessage {

    private int payload;

    public int getPayload() {
        return payload;
    }

    public void setPayload(int payload) {
        this.payload = payload;
    }
}
