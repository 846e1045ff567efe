/*
 * Turns settings messages into request frames and turns settings answer frames back into
 * SettingsMessage objects. createFrame starts every frame as a request with the largest allowed
 * payload and picks the command from the message's class. It adds the seven one-byte setting
 * values only for SettingsMessage. createMessage reads the same seven bytes back in the same
 * order, so the two methods must change together whenever a field is added or moved.
 */
package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;

/**
 * Frames of the settings commands.
 * <ul>
 * <li>GetSettingsMessage (request, get-settings command): no payload.</li>
 * <li>SettingsMessage (answer to get-settings, or request of the set-settings command):
 * spiritLevelEnabled, dispRotationEnabled, speakerEnabled, laserPointerEnabled, backlightMode,
 * angleUnit, measurementUnit uint8.</li>
 * </ul>
 */
public class SettingsFactory implements MtFrameFactory, MtMessageFactory, MtFrameConstants {

    @Override
    public MtFrame createFrame(final MtMessage message) {
        MtRequestFrame frame = new MtRequestFrame(MAX_PAYLOAD_LENGTH);
        frame.setFrameMode(FRAME_MODE_REQUEST);
        // GetSettingsMessage carries nothing, so its frame is only the command with an empty
        // payload.
        if (message instanceof GetSettingsMessage) {
            frame.setCommand(COMMAND_GET_SETTINGS);
        } else if (message instanceof SettingsMessage) {
            SettingsMessage m = (SettingsMessage) message;
            frame.setCommand(COMMAND_SET_SETTINGS);
            // This push order is the wire order and must stay identical to the pop order in
            // createMessage: seven bytes in all, one per setting.
            frame.pushUint8ToData(m.getSpiritLevelEnabled());
            frame.pushUint8ToData(m.getDispRotationEnabled());
            frame.pushUint8ToData(m.getSpeakerEnabled());
            frame.pushUint8ToData(m.getLaserPointerEnabled());
            frame.pushUint8ToData(m.getBacklightMode());
            frame.pushUint8ToData(m.getAngleUnit());
            frame.pushUint8ToData(m.getMeasurementUnit());
        } else {
            // Any other class ends here, and so does null, since instanceof is false for it.
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }
        return frame;
    }

    @Override
    public MtMessage createMessage(final MtFrame frame) {
        if (!(frame instanceof MtBaseFrame)) {
            throw new IllegalArgumentException("Can't create SettingsMessage from " + frame);
        }

        MtBaseFrame f = (MtBaseFrame) frame;
        // Reset comes before the first pop. The pops then follow the layout in the class comment
        // field by field, spirit level first and measurement unit last.
        f.reset();
        SettingsMessage message = new SettingsMessage();
        message.setSpiritLevelEnabled(f.popUint8FromPayloadData());
        message.setDispRotationEnabled(f.popUint8FromPayloadData());
        message.setSpeakerEnabled(f.popUint8FromPayloadData());
        message.setLaserPointerEnabled(f.popUint8FromPayloadData());
        message.setBacklightMode(f.popUint8FromPayloadData());
        message.setAngleUnit(f.popUint8FromPayloadData());
        message.setMeasurementUnit(f.popUint8FromPayloadData());
        return message;
    }
}
