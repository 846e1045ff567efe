package com.bosch.mtprotocol.glm100C.message.laser;

import com.bosch.mtprotocol.MtMessage;

/**
 * Switches the device's laser off; the device answers with a SimpleMessage.
 */
public class LaserOffMessage implements MtMessage {
}
