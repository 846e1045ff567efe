/*
 * Encodes an EDC request into a request frame with a two-byte payload, and decodes an EDC answer
 * or a frame pushed by the device; one instance serves both directions for MtProtocolImpl. Values
 * are little endian, as MtBaseFrame stores them.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * Frames of the EDC command.
 * <ul>
 * <li>EDCOutputMessage (request): syncControl, devMode uint8.</li>
 * <li>EDCInputMessage (answer or sent by the device): devMode uint8; measID uint16; result,
 * comp1, comp2 float.</li>
 * </ul>
 */
public class EDCFactory implements MtFrameFactory, MtMessageFactory, MtFrameConstants {

    @Override
    public MtFrame createFrame(final MtMessage message) {
        if (!(message instanceof EDCOutputMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        EDCOutputMessage m = (EDCOutputMessage) message;
        // A request frame, so MtProtocolImpl starts its answer timeout; with two payload bytes it
        // is six bytes on the wire.
        MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(FRAME_MODE_REQUEST);
        frame.setCommand(COMMAND_EDC);
        frame.pushUint8ToData(m.getSyncControl());
        frame.pushUint8ToData(m.getDevMode());
        return frame;
    }

    @Override
    public MtMessage createMessage(final MtFrame frame) {
        if (!(frame instanceof MtBaseFrame)) {
            throw new IllegalArgumentException("Can't create EDCInputMessage from " + frame);
        }

        MtBaseFrame f = (MtBaseFrame) frame;
        // Rewinds the read cursor so decoding starts at the payload's first byte, even if the
        // frame has been read before.
        f.reset();
        EDCInputMessage message = new EDCInputMessage();
        // Needs at least 15 payload bytes (1 + 2 + 4·3). A shorter payload throws
        // BufferUnderflowException; extra bytes are ignored.
        message.setDevMode(f.popUint8FromPayloadData());
        message.setMeasID(f.popUint16FromPayloadData());
        message.setResult(f.popFloatFromPayloadData());
        message.setComp1(f.popFloatFromPayloadData());
        message.setComp2(f.popFloatFromPayloadData());
        return message;
    }
}
