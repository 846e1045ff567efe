package com.bosch.mtprotocol.glm100C;

/**
 * The wire format, defined here once for the app and the device.
 *
 * <pre>
 * frame    = mode(1) command(1) length(1) payload(length) checksum(1)
 * mode     = 192 request from the app (the device must answer), 0 the device's answer,
 *            64 sent by the device on its own (e.g. a measurement after a button press)
 * length   = 0..255 payload bytes
 * checksum = CRC-8 (polynomial 0x07, initial value 0) over mode, command, length and payload
 * values   = little endian: uint8, uint16, uint32, float as IEEE 754 single
 * </pre>
 *
 * A request and its answer carry the same command. The payloads are laid out by the factories of
 * each message package.
 */
public interface MtFrameConstants {

    int FRAME_MODE_REQUEST = 192;
    int FRAME_MODE_RESPONSE = 0;
    int FRAME_MODE_PUSH = 64;

    int MAX_PAYLOAD_LENGTH = 255;

    byte COMMAND_KEYPAD_PATTERN = 27;
    byte COMMAND_DO_ECHO = 62;
    byte COMMAND_LASER_ON = 65;
    byte COMMAND_LASER_OFF = 66;
    byte COMMAND_EDC = 80;
    byte COMMAND_GET_SETTINGS = 83;
    byte COMMAND_SET_SETTINGS = 84;
    byte COMMAND_SYNC = 85;
    byte COMMAND_SYNC_LIST = 86;
}
