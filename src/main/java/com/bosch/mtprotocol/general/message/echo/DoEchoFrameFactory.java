package com.bosch.mtprotocol.general.message.echo;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * The factory creates a frame containing the DoEcho command.
 */
public class DoEchoFrameFactory implements MtFrameFactory, MtFrameConstants {

    /**
     * {@inheritDoc}
     *
     * @param message the {@link com.bosch.mtprotocol.general.message.echo.DoEchoMessage}
     *                containing the payload to echo.
     * @throws IllegalArgumentException will be thrown in case the provided message is not
     *                                  a {@link DoEchoMessage} object.
     */
    @Override
    public MtFrame createFrame(final MtMessage message) {

        // Null and any other message type are rejected before the cast.
        if (!(message instanceof DoEchoMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        DoEchoMessage m = (DoEchoMessage) message;

        // These frame values match KeypadPatternFrameFactory; only the command byte differs.
        MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(FRAME_MODE_REQUEST);
        frame.setCommand(COMMAND_DO_ECHO);
        // The payload is the single data value, written with pushUint32ToData.
        // DoEchoMessageFactory reads it with popUint32FromPayloadData.
        frame.pushUint32ToData(m.getPayload());
        return frame;
    }
}
