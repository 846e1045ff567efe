package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.MtMessage;

/**
 * Asks the device for its settings; the device answers with a SettingsMessage.
 */
public class GetSettingsMessage implements MtMessage {
}
