package com.bosch.mtprotocol.glm100C.frame;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One frame of the wire format described in {@link MtFrameConstants}. Values are pushed to the end
 * of the payload and popped from a read cursor that {@link #reset()} rewinds.
 */
public class MtBaseFrame implements MtFrame, MtFrameConstants {

    private int frameMode;
    private byte command;
    private final ByteBuffer data;
    private int readIndex;

    /**
     * @param capacity the largest payload this frame can hold (at most 255 bytes)
     */
    public MtBaseFrame(int capacity) {
        data = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getFrameMode() {
        return frameMode;
    }

    public void setFrameMode(int frameMode) {
        this.frameMode = frameMode;
    }

    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    /**
     * Rewinds the read cursor to the start of the payload.
     */
    public void reset() {
        readIndex = 0;
    }

    public void pushUint8ToData(int value) {
        data.put((byte) value);
    }

    public void pushUint16ToData(int value) {
        data.putShort((short) value);
    }

    public void pushUint32ToData(int value) {
        data.putInt(value);
    }

    public void pushFloatToData(float value) {
        data.putFloat(value);
    }

    public int popUint8FromPayloadData() {
        checkRead(1);
        int value = data.get(readIndex) & 0xFF;
        readIndex += 1;
        return value;
    }

    public int popUint16FromPayloadData() {
        checkRead(2);
        int value = data.getShort(readIndex) & 0xFFFF;
        readIndex += 2;
        return value;
    }

    public int popUint32FromPayloadData() {
        checkRead(4);
        int value = data.getInt(readIndex);
        readIndex += 4;
        return value;
    }

    public float popFloatFromPayloadData() {
        checkRead(4);
        float value = data.getFloat(readIndex);
        readIndex += 4;
        return value;
    }

    /**
     * @return the frame as it is sent: mode, command, length, payload and checksum
     */
    public byte[] toBytes() {
        int length = data.position();
        byte[] bytes = new byte[length + 4];
        bytes[0] = (byte) frameMode;
        bytes[1] = command;
        bytes[2] = (byte) length;
        System.arraycopy(data.array(), 0, bytes, 3, length);
        bytes[length + 3] = crc8(bytes, length + 3);
        return bytes;
    }

    /**
     * Reads one frame from the stream, blocking until it is complete.
     *
     * @throws EOFException              when the stream ends, also in the middle of a frame
     * @throws StreamCorruptedException when the mode is unknown or the checksum does not match
     */
    public static MtBaseFrame read(InputStream in) throws IOException {
        byte[] header = new byte[3];
        readFully(in, header, 0, 3);
        int mode = header[0] & 0xFF;
        if (mode != FRAME_MODE_REQUEST && mode != FRAME_MODE_RESPONSE && mode != FRAME_MODE_PUSH) {
            throw new StreamCorruptedException("Unknown frame mode " + mode);
        }
        int length = header[2] & 0xFF;
        byte[] bytes = new byte[length + 4];
        System.arraycopy(header, 0, bytes, 0, 3);
        readFully(in, bytes, 3, length + 1);
        if (crc8(bytes, length + 3) != bytes[length + 3]) {
            throw new StreamCorruptedException("Checksum mismatch");
        }

        MtBaseFrame frame = new MtBaseFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(mode);
        frame.setCommand(header[1]);
        frame.data.put(bytes, 3, length);
        return frame;
    }

    private void checkRead(int size) {
        if (readIndex + size > data.position()) {
            throw new BufferUnderflowException();
        }
    }

    private static void readFully(InputStream in, byte[] bytes, int offset, int count) throws IOException {
        while (count > 0) {
            int read = in.read(bytes, offset, count);
            if (read < 0) {
                throw new EOFException("Stream ended");
            }
            offset += read;
            count -= read;
        }
    }

    private static byte crc8(byte[] bytes, int count) {
        int crc = 0;
        for (int i = 0; i < count; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
