/*
 * Builds the request for a range of the device's measurement list and parses the answer. The
 * answer is a short header followed by entries, each decoded by SyncFactory.popSyncInput from the
 * same frame.
 */
package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.message.sync.SyncFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames of the sync list command.
 * <ul>
 * <li>SyncListOutputMessage (request): indexFrom, indexTo uint16.</li>
 * <li>SyncListInputMessage (answer): indexFrom, indexTo uint16; count uint8; count entries laid
 * out as a SyncInputMessage (see {@link SyncFactory}).</li>
 * </ul>
 */
public class SyncListFactory implements MtFrameFactory, MtMessageFactory, MtFrameConstants {

    @Override
    public MtFrame createFrame(final MtMessage message) {
        if (!(message instanceof SyncListOutputMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        SyncListOutputMessage m = (SyncListOutputMessage) message;
        MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(FRAME_MODE_REQUEST);
        // Both indices take two bytes each, so the request payload is four bytes, with indexFrom
        // first.
        frame.setCommand(COMMAND_SYNC_LIST);
        frame.pushUint16ToData(m.getIndexFrom());
        frame.pushUint16ToData(m.getIndexTo());
        return frame;
    }

    @Override
    public MtMessage createMessage(final MtFrame frame) {
        if (!(frame instanceof MtBaseFrame)) {
            throw new IllegalArgumentException("Can't create SyncListInputMessage from " + frame);
        }

        MtBaseFrame f = (MtBaseFrame) frame;
        // This is the only reset. The loop below never resets, so each entry starts right where
        // the previous one ended.
        f.reset();
        SyncListInputMessage message = new SyncListInputMessage();
        message.setIndexFrom(f.popUint16FromPayloadData());
        message.setIndexTo(f.popUint16FromPayloadData());
        // count is a single byte, so an answer holds at most 255 entries, and zero gives an empty
        // list rather than null. With a count of 2, the payload read is 2+2+1+35+35 = 75 bytes.
        int count = f.popUint8FromPayloadData();
        List<SyncInputMessage> containers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            containers.add(SyncFactory.popSyncInput(f));
        }
        // The list is set even when empty, so getSyncContainers on a parsed answer never returns
        // null.
        message.setSyncContainers(containers);
        return message;
    }
}
