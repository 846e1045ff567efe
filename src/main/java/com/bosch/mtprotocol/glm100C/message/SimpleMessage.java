package com.bosch.mtprotocol.glm100C.message;

import com.bosch.mtprotocol.MtMessage;

/**
 * An answer that carries nothing but its command, e.g. the device's confirmation of a laser or
 * settings request. Frames whose command has no message factory are received as this message.
 */
public class SimpleMessage implements MtMessage {

    private final int command;

    public SimpleMessage(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }
}
