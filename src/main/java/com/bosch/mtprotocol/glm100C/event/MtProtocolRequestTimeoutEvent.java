package com.bosch.mtprotocol.glm100C.event;

import com.bosch.mtprotocol.MtProtocol;

/**
 * No answer came to a request within the protocol's timeout.
 */
public class MtProtocolRequestTimeoutEvent implements MtProtocol.MTProtocolEvent {
}
