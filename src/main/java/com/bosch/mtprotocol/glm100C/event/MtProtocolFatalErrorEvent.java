package com.bosch.mtprotocol.glm100C.event;

import com.bosch.mtprotocol.MtProtocol;

/**
 * A received frame was corrupt or cut short, or reading or writing the connection failed.
 */
public class MtProtocolFatalErrorEvent implements MtProtocol.MTProtocolEvent {
}
