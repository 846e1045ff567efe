package com.bosch.mtprotocol.glm100C.message.laser;

import com.bosch.mtprotocol.MtMessage;

/**
 * Switches the device's laser on; the device answers with a SimpleMessage.
 */
public class LaserOnMessage implements MtMessage {
}
