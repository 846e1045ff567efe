package com.bosch.mtprotocol.glm100C.message.laser;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * Frames of the laser commands: no payload. The device answers with an empty frame of the same
 * command, received as a SimpleMessage.
 */
public class LaserFrameFactory implements MtFrameFactory, MtFrameConstants {

    @Override
    public MtFrame createFrame(final MtMessage message) {
        MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(FRAME_MODE_REQUEST);
        if (message instanceof LaserOnMessage) {
            frame.setCommand(COMMAND_LASER_ON);
        } else if (message instanceof LaserOffMessage) {
            frame.setCommand(COMMAND_LASER_OFF);
        } else {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }
        return frame;
    }
}
