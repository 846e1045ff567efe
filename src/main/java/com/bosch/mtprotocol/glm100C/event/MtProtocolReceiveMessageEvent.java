package com.bosch.mtprotocol.glm100C.event;

import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtProtocol;

/**
 * A message arrived from the device, either the answer to a request or sent by the device on its
 * own (e.g. a measurement).
 */
public class MtProtocolReceiveMessageEvent implements MtProtocol.MTProtocolEvent {

    private final MtMessage message;

    public MtProtocolReceiveMessageEvent(MtMessage message) {
        this.message = message;
    }

    public MtMessage getMessage() {
        return message;
    }
}
