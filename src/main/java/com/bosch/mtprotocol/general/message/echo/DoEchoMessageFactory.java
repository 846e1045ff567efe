/*
 * Builds an echo message from a received frame by resetting the frame and then popping one 32-bit
 * value from its payload.
 */
package com.bosch.mtprotocol.general.message.echo;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;

/**
 * The factory retrieves an {@link com.bosch.mtprotocol.MtMessage} object from an observed frame.
 */
public class DoEchoMessageFactory implements MtMessageFactory {

    @Override
    public MtMessage createMessage(final MtFrame frame) {
        // A null argument also fails here, because instanceof is false for null.
        if (!(frame instanceof MtBaseFrame)) {
            throw new IllegalArgumentException("Can't create DoEchoMessage from " + frame);
        }
        MtBaseFrame f = (MtBaseFrame) frame;
        f.reset();
        DoEchoMessage message = new DoEchoMessage();
        // Reads the 32-bit value that DoEchoFrameFactory pushes with pushUint32ToData.
        message.setPayload(f.popUint32FromPayloadData());
        return message;
    }
}
