package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * Frames of the sync command.
 * <ul>
 * <li>SyncOutputMessage (request): syncControl uint8.</li>
 * <li>SyncInputMessage (answer or sent by the device): mode, calcIndicator, distReference,
 * angleReference, configUnits, soc uint8; temperature int8; laserOn, errors uint8; result,
 * distance1, distance2, distance3, angle float; timestamp uint32; measListIndex uint16 (35 bytes).</li>
 * </ul>
 */
public class SyncFactory implements MtFrameFactory, MtMessageFactory, MtFrameConstants {

    @Override
    public MtFrame createFrame(final MtMessage message) {
        if (!(message instanceof SyncOutputMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(FRAME_MODE_REQUEST);
        frame.setCommand(COMMAND_SYNC);
        frame.pushUint8ToData(((SyncOutputMessage) message).getSyncControl());
        return frame;
    }

    @Override
    public MtMessage createMessage(final MtFrame frame) {
        if (!(frame instanceof MtBaseFrame)) {
            throw new IllegalArgumentException("Can't create SyncInputMessage from " + frame);
        }

        MtBaseFrame f = (MtBaseFrame) frame;
        f.reset();
        return popSyncInput(f);
    }

    /**
     * Reads one SyncInputMessage from the frame's read cursor; the sync list holds several.
     */
    public static SyncInputMessage popSyncInput(MtBaseFrame f) {
        SyncInputMessage message = new SyncInputMessage();
        message.setMode(f.popUint8FromPayloadData());
        message.setCalcIndicator(f.popUint8FromPayloadData());
        message.setDistReference(f.popUint8FromPayloadData());
        message.setAngleReference(f.popUint8FromPayloadData());
        message.setConfigUnits(f.popUint8FromPayloadData());
        message.setSoc(f.popUint8FromPayloadData());
        message.setTemperature((byte) f.popUint8FromPayloadData());
        message.setLaserOn(f.popUint8FromPayloadData());
        message.setErrors(f.popUint8FromPayloadData());
        message.setResult(f.popFloatFromPayloadData());
        message.setDistance1(f.popFloatFromPayloadData());
        message.setDistance2(f.popFloatFromPayloadData());
        message.setDistance3(f.popFloatFromPayloadData());
        message.setAngle(f.popFloatFromPayloadData());
        message.setTimestamp(f.popUint32FromPayloadData());
        message.setMeasListIndex(f.popUint16FromPayloadData());
        return message;
    }
}
