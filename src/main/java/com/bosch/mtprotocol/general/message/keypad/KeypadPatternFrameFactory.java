/*
 * Builds the outgoing frame for a keypad-pattern message. The frame is in request mode, carries
 * the keypad-pattern command, and holds the pattern as a single 32-bit value.
 */
package com.bosch.mtprotocol.general.message.keypad;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * Factory class to create a {@link com.bosch.mtprotocol.MtFrame} frame object from an
 * {@link com.bosch.mtprotocol.MtMessage} object.
 */
public class KeypadPatternFrameFactory implements MtFrameFactory, MtFrameConstants {

    @Override
    public MtFrame createFrame(final MtMessage message) {
        // Any other message type throws IllegalArgumentException, and so does null, since
        // instanceof is false for null.
        if (!(message instanceof KeypadPatternMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        KeypadPatternMessage m = (KeypadPatternMessage) message;

        // The frame is sized for the protocol's maximum payload, even though only one 32-bit value
        // is pushed.
        MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(FRAME_MODE_REQUEST);
        frame.setCommand(COMMAND_KEYPAD_PATTERN);
        // KeypadPatternMessageFactory reads this value back with popUint32FromPayloadData.
        frame.pushUint32ToData(m.getKeypadPattern());

        return frame;
    }
}
