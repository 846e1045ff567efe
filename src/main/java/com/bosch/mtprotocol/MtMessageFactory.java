package com.bosch.mtprotocol;

/**
 * Creates a message from a frame received from the device.
 */
public interface MtMessageFactory {

    /**
     * @param frame the received frame
     * @return the message read from the frame's payload
     */
    MtMessage createMessage(MtFrame frame);
}
