/*
 * Rebuilds a keypad-pattern message from a received frame, mirroring KeypadPatternFrameFactory:
 * the one 32-bit payload value becomes the message's pattern.
 */
package com.bosch.mtprotocol.general.message.keypad;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;

/**
 * Factory class to create a {@link com.bosch.mtprotocol.MtMessage} object from a
 * {@link com.bosch.mtprotocol.MtFrame} frame object.
 */
public class KeypadPatternMessageFactory implements MtMessageFactory {

    @Override
    public MtMessage createMessage(final MtFrame frame) {
        // A null frame or any frame that is not an MtBaseFrame throws IllegalArgumentException.
        if (!(frame instanceof MtBaseFrame)) {
            throw new IllegalArgumentException("Can't create KeypadPatternMessageFactory from "
                    + frame);
        }

        MtBaseFrame f = (MtBaseFrame) frame;
        // The frame is reset before its payload is popped.
        f.reset();
        KeypadPatternMessage message = new KeypadPatternMessage();
        message.setKeypadPattern(f.popUint32FromPayloadData());

        return message;
    }
}
