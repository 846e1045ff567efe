package com.bosch.mtprotocol;

/**
 * Creates the frame that carries a message to the device.
 */
public interface MtFrameFactory {

    /**
     * @param message the message to send
     * @return the frame holding the message's command and payload
     */
    MtFrame createFrame(MtMessage message);
}
