package com.bosch.mtprotocol;

/**
 * Marker type for the messages exchanged with an MtDevice. Frame factories turn a message into an
 * {@link MtFrame}, message factories turn a received frame back into a message.
 */
public interface MtMessage {
}
