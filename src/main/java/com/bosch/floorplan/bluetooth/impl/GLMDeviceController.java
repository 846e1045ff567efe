/*
 * Drives one laser measuring device over an MtProtocolImpl connection and turns its replies into
 * callbacks on OnDeviceMessageHandler. init builds the protocol, registers this object as its
 * observer and sends a sync-control message chosen by the device name. Every later event arrives
 * in onEvent, which dispatches by message class to the handle methods; those turn device records
 * into Measurement objects. The ready flag lets one request be outstanding: each send clears it
 * and every event sets it again. History download is a loop of small SyncList requests, tracked in
 * syncHistoryState, that each reply advances until the end, an error or a cancel, while a birth
 * date set on the first sync message turns the device's relative timestamps into wall-clock times.
 */
package com.bosch.floorplan.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bosch.floorplan.bluetooth.OnDeviceMessageHandler;
import com.bosch.floorplan.bluetooth.old.DeviceSettings;
import com.bosch.floorplan.bluetooth.old.GLMDevice;
import com.bosch.floorplan.bluetooth.old.MTSyncContainer;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.mtprotocol.MtConnection;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.MtProtocolImpl;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.laser.LaserOffMessage;
import com.bosch.mtprotocol.glm100C.message.laser.LaserOnMessage;
import com.bosch.mtprotocol.glm100C.message.settings.GetSettingsMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListOutputMessage;

import java.util.Calendar;
import java.util.Date;

/**
 * Registered as the protocol observer in init and removed in destroy; its mutable fields are
 * written both from the public methods and from onEvent, with no locking in this class.
 */
public class GLMDeviceController implements MtProtocol.MTProtocolEventObserver {

    public static final String ACTION_ERROR = "ERROR";
    public static final String ACTION_SYNC_CONTAINER_RECEIVED = "SYNC_CONTAINER_RECEIVED";
    public static final String ACTION_MEASUREMENT_CREATED = "GLM_MEASUEMENT_CREATED";
    public static final String ACTION_SETTINGS_RECEIVED = "GLM_SETTINGS_RECEIVED";
    public static final String ACTION_SETTINGS_UPDATED = "GLM_SETTINGS_UPDATED";

    public static final String EXTRA_SYNC_CONTAINER = "SYNC_CONTAINER";
    public static final String EXTRA_MEASUREMENT = "MEASUREMENT";
    public static final String EXTRA_SETTINGS = "SETTINGS";
    public static final String EXTRA_MEASUREMENT_ID = "MEASUREMENT_ID";

    public static final String ACTION_HISTORY_DOWNLOAD_STATUS = "GLM_HISTORY_DOWNLOAD_STATUS";
    public static final String EXTRA_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String EXTRA_DOWNLOAD_TOTAL = "DOWNLOAD_TOTAL";

    /**
     * syncHistoryState only ever holds IDLE, RUNNING or CANCELED; FINISHED and ERROR are never
     * stored, only passed to onDownloadStatusChanged.
     */
    public static final int DOWNLOAD_IDLE = 0;
    public static final int DOWNLOAD_RUNNING = 1;
    public static final int DOWNLOAD_FINISHED = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_CANCELED = 4;

    private static final String TAG = "com.bosch.glm100C.GLMDeviceController";

    private final OnDeviceMessageHandler onDeviceMessageHandler;

    /**
     * Set by init before the protocol exists, so any method that passes isReady can read its name
     * and address.
     */
    private BluetoothDevice bluetoothDevice;
    private MtProtocolImpl protocol;
    /**
     * Created on the first sync or EDC message of an init phase, and only when still null; destroy
     * does not clear it, so a later init keeps the earlier device and its birth date. While it is
     * null, saveSyncMessage and saveEDCMessage drop every record.
     */
    private GLMDevice currentDevice;
    private MTSyncContainer lastSyncContainer;
    private boolean metricDevice;
    /**
     * The device's measurement list index from the latest SyncInputMessage; it is reported as the
     * history size and is the indexFrom value that ends a history download.
     */
    private int lastMeasurementIndex = 0;
    private int syncHistoryState = DOWNLOAD_IDLE;

    /**
     * True from init until onEvent finishes its first event of any kind; while true, the first
     * sync or EDC message sets up currentDevice and is not saved as a measurement.
     */
    private boolean initSyncRequest;
    /**
     * Request gate: false while a sent message awaits its event, and every send method returns
     * early unless it is true.
     */
    private boolean ready;

    public GLMDeviceController(Context context, OnDeviceMessageHandler onDeviceMessageHandler) {
        this.onDeviceMessageHandler = onDeviceMessageHandler;
    }

    /**
     * Only marks the download; the next SyncList reply sees CANCELED, stops requesting and returns
     * to IDLE without a status callback. If that reply is empty or reaches lastMeasurementIndex,
     * FINISHED is reported instead, and any other event reports ERROR.
     */
    public void cancelHistorySync() {
        if(syncHistoryState == DOWNLOAD_RUNNING)
            syncHistoryState = DOWNLOAD_CANCELED;
    }

    /**
     * A RUNNING download is reported as ERROR before the protocol is removed; a CANCELED one is
     * not. With protocol already null, a call only resets a running download.
     */
    public void destroy() {
        if (syncHistoryState == DOWNLOAD_RUNNING)
            handleSyncHistoryError();

        if (protocol != null) {
            protocol.removeObserver(this);
            protocol.destroy();
            protocol = null;
        }
    }

    public int getHistorySize() {
        return lastMeasurementIndex;
    }

    public MTSyncContainer getLastSyncContainer() {
        return lastSyncContainer;
    }

    /**
     * The reply comes back through onEvent as a SettingsMessage and reaches onSettingsReceived as
     * DeviceSettings; while not ready the request is dropped without notice.
     */
    public void getSettings() {
        if (!isReady()) return;

        ready = false;
        protocol.sendMessage(new GetSettingsMessage());
    }

    /**
     * During the init phase the first EDC message only creates currentDevice with the current time
     * as birth date, and the message itself is not saved. saveEDCMessage stamps measurements with
     * the current time and does not read the birth date. Unlike handleSyncMessage, this updates
     * neither lastMeasurementIndex nor lastSyncContainer.
     */
    public void handleEDCMessage(EDCInputMessage response) {
        if (initSyncRequest) {
            if (currentDevice == null) {
                currentDevice = new GLMDevice();
                currentDevice.setName(bluetoothDevice.getName());
                currentDevice.setMacAddress(bluetoothDevice.getAddress());
                Calendar cal = Calendar.getInstance();
                currentDevice.setBirthDate(cal.getTime());
            }

            initSyncRequest = false;
        } else {
            saveEDCMessage(response);
        }
    }

    public void handleSimpleMessage(SimpleMessage response) {
        // Only COMMAND_SET_SETTINGS is forwarded as a settings update. Other simple messages are dropped.
        if(response.getCommand() == MtFrameConstants.COMMAND_SET_SETTINGS) {
            onDeviceMessageHandler.onSettingsUpdated(response);
        }
    }

    /**
     * One step of the history loop. Example: requestHistoryItem(0) asks for 0 to 1; if the reply
     * has indexFrom 0, indexTo 1 and lastMeasurementIndex is 5, both containers are saved and the
     * next request asks for 2 to 3. The loop stops on a null or empty list, on a reply whose
     * indexFrom equals lastMeasurementIndex, or on a cancel.
     */
    public void handleSyncListMessage(SyncListInputMessage response) {
        if (response.getSyncContainers() == null || response.getSyncContainers().isEmpty()) {
            handleSyncHistoryFinished();
            return;
        }

        for (SyncInputMessage syncContainer : response.getSyncContainers()) {
            saveSyncMessage(syncContainer);
        }

        if (response.getIndexFrom() == lastMeasurementIndex) {
            handleSyncHistoryFinished();
        }
        else if(syncHistoryState == DOWNLOAD_CANCELED) {
            syncHistoryState = DOWNLOAD_IDLE;
            ready = true;
        }
        else {
            // Sleeps on the thread that called onEvent, so that call returns only after the 50 ms
            // pause and the next request.
            try {
                // Short pause before requesting the next history item
                Thread.sleep(50);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }

            // The next request starts right after the device's reported indexTo, not after the
            // index that was asked for.
            requestHistoryItem(response.getIndexTo() + 1);
        }
    }

    /**
     * During init, configUnits 0 marks the device metric and the device timestamp in seconds sets
     * the birth date. With timestamp 3600 the birth date is one hour before now, so a later record
     * with timestamp 3660 maps to one minute after init. The init message is passed to
     * onSyncContainerReceived but not saved as a measurement; later ones get both.
     */
    public void handleSyncMessage(SyncInputMessage syncMessage) {
        if (initSyncRequest) {
            metricDevice = syncMessage.getConfigUnits() == 0;
            lastMeasurementIndex = syncMessage.getMeasListIndex();

            if (currentDevice == null) {
                currentDevice = new GLMDevice();
                currentDevice.setName(bluetoothDevice.getName());
                currentDevice.setMacAddress(bluetoothDevice.getAddress());
                Calendar cal = Calendar.getInstance();
                // Subtracting the device's seconds counter makes birth date plus this message's
                // timestamp equal to the current time.
                cal.add(Calendar.SECOND, -syncMessage.getTimestamp());
                currentDevice.setBirthDate(cal.getTime());
            }
        }

        lastMeasurementIndex = syncMessage.getMeasListIndex();
        // Replaced on every sync message, the init one included, so getLastSyncContainer always
        // returns the latest.
        lastSyncContainer = new MTSyncContainer(syncMessage);
        onDeviceMessageHandler.onSyncContainerReceived(lastSyncContainer);

        if (initSyncRequest) {
            initSyncRequest = false;
        } else {
            saveSyncMessage(syncMessage);
        }
    }

    /**
     * Calls destroy first, so an earlier protocol is detached and a running download is reported
     * as ERROR. ready must be set before turnAutoSyncOn, which returns early unless isReady. If
     * the name matches neither GLM branch, nothing is sent and initSyncRequest stays true until
     * some event arrives.
     */
    public void init(MtConnection connection, BluetoothDevice device) {
        this.destroy();
        this.bluetoothDevice = device;
        MtProtocolImpl protocol = new MtProtocolImpl();
        protocol.addObserver(this);
        protocol.setTimeout(5000);
        protocol.initialize(connection);
        this.protocol = protocol;
        ready = true;
        initSyncRequest = true;
        turnAutoSyncOn();
    }

    /**
     * Written only while initSyncRequest holds, so it reflects the first sync message after init
     * and is false before that.
     */
    public boolean isMetric() {
        return metricDevice;
    }

    public boolean isReady() {
        return protocol != null && ready;
    }

    @Override
    public void onEvent(MtProtocol.MTProtocolEvent event) {
        ready = true;

        if (syncHistoryState != DOWNLOAD_IDLE) {
            //if we are already busy on the handleSyncList, only handle another SyncList message or abort
            if (event instanceof MtProtocolReceiveMessageEvent) {
                MtProtocolReceiveMessageEvent messageEvent = (MtProtocolReceiveMessageEvent) event;
                MtMessage message = messageEvent.getMessage();

                if (message instanceof SyncListInputMessage) {
                    handleSyncListMessage((SyncListInputMessage) message);
                    return;
                }
            }

            handleSyncHistoryError();
        }

        if (event instanceof MtProtocolFatalErrorEvent) {

            ready = true;
            Log.d(TAG, "Received MtProtocolFatalErrorEvent");
            // The protocol is reset but kept with its observer, and ready stays true, so new
            // commands can be sent after the error callback.
            protocol.reset();
            onDeviceMessageHandler.onError("Received MtProtocolFatalErrorEvent");

        } else if (event instanceof MtProtocolReceiveMessageEvent) {

            MtProtocolReceiveMessageEvent messageEvent = (MtProtocolReceiveMessageEvent) event;
            MtMessage message = messageEvent.getMessage();

            if (message instanceof SyncInputMessage) {

                ready = true;
                handleSyncMessage((SyncInputMessage) message);

            } else if (message instanceof EDCInputMessage) {

                ready = true;
                Log.d(TAG, "EDC message recieved from " + bluetoothDevice.getName());
                handleEDCMessage((EDCInputMessage) message);

            } else if (message instanceof SimpleMessage) {

                ready = true;
                handleSimpleMessage((SimpleMessage) message);

            } else if (message instanceof SettingsMessage) {

                ready = true;
                DeviceSettings settings = new DeviceSettings((SettingsMessage) message);
                onDeviceMessageHandler.onSettingsReceived(settings);

            } else {
                ready = true;
                Log.d(TAG, "Received Unknown message");
            }

        } else if (event instanceof MtProtocolRequestTimeoutEvent) {

            ready = true;
            Log.d(TAG, "Received MtProtocolRequestTimeoutEvent");
            onDeviceMessageHandler.onError("Received MtProtocolRequestTimeoutEvent");

        } else {
            ready = true;
            Log.e(TAG, "Received unknown event");
        }

        // Reached by every event except a SyncList reply during a download; for sync and EDC
        // messages the handlers have already cleared it.
        initSyncRequest = false;
    }

    /**
     * Generic send for messages not covered by the methods here; like them, it drops the message
     * without notice while not ready.
     */
    public void sendCommand(MtMessage message) {
        if(isReady()) {
            ready = false;
            protocol.sendMessage(message);
        }
    }

    /**
     * Copies each DeviceSettings field into one SettingsMessage; dropped without notice while not
     * ready.
     */
    public void setSettings(DeviceSettings settings) {
        if (!isReady()) return;

        ready = false;
        SettingsMessage protocolMsg = new SettingsMessage();
        protocolMsg.setSpiritLevelEnabled(settings.getSpiritLevelEnabled());
        protocolMsg.setDispRotationEnabled(settings.getDispRotationEnabled());
        protocolMsg.setSpeakerEnabled(settings.getSpeakerEnabled());
        protocolMsg.setLaserPointerEnabled(settings.getLaserPointerEnabled());
        protocolMsg.setBacklightMode(settings.getBacklightMode());
        protocolMsg.setAngleUnit(settings.getAngleUnit());
        protocolMsg.setMeasurementUnit(settings.getMeasurementUnit());
        protocol.sendMessage(protocolMsg);
    }

    /**
     * Nothing is sent and no status is reported when not ready or when lastMeasurementIndex is 0,
     * so an empty history gives the caller no callback. Otherwise the download starts at index 0
     * and becomes RUNNING.
     */
    public void startHistorySync() {
        if (!isReady()) return;

        if (lastMeasurementIndex != 0) {
            requestHistoryItem(0);
        }
    }

    /**
     * Picks the message by device name: names with GLM and 50 get an EDCOutputMessage, those with
     * GLM and 100 but not 50 a SyncOutputMessage; any other name sends nothing and leaves ready
     * set.
     */
    public void turnAutoSyncOff() {
        if (!isReady()) return;

        String name = bluetoothDevice.getName();
        if (name != null && name.contains("GLM")) {

            if (name.contains("50")) {

                EDCOutputMessage protocolMsg = new EDCOutputMessage();
                protocolMsg.setSyncControl(0);
                ready = false;
                protocol.sendMessage(protocolMsg);

            } else if (name.contains("100")) {

                SyncOutputMessage protocolMsg = new SyncOutputMessage();
                protocolMsg.setSyncControl(0);
                ready = false;
                protocol.sendMessage(protocolMsg);
            }
        }
    }

    /**
     * Same choice by name as turnAutoSyncOff, with sync control 1; the EDC variant also sets dev
     * mode 0. Because "50" is tested first, a name containing both 50 and 100 gets the EDC
     * message.
     */
    public void turnAutoSyncOn() {
        if (!isReady()) return;

        String name = bluetoothDevice.getName();
        if (name != null && name.contains("GLM")) {

            if (name.contains("50")) {
                EDCOutputMessage protocolMsg = new EDCOutputMessage();
                protocolMsg.setSyncControl(1);
                protocolMsg.setDevMode(0);
                ready = false;
                protocol.sendMessage(protocolMsg);
                Log.d(TAG, "Sync started GLM 50...");
            } else if (name.contains("GLM") && name.contains("100")) {
                SyncOutputMessage protocolMsg = new SyncOutputMessage();
                protocolMsg.setSyncControl(1);
                ready = false;
                protocol.sendMessage(protocolMsg);
                Log.d(TAG, "Sync started GLM 100...");
            }
        }
    }

    public void turnLaserOff() {
        if (!isReady()) return;

        ready = false;
        protocol.sendMessage(new LaserOffMessage());
    }

    public void turnLaserOn() {
        if (!isReady()) return;

        ready = false;
        protocol.sendMessage(new LaserOnMessage());
    }

    /**
     * Both end helpers reset the state to IDLE and reopen the gate before notifying, so the
     * handler can start a new request from inside the callback.
     */
    private void handleSyncHistoryError() {
        syncHistoryState = DOWNLOAD_IDLE;
        ready = true;
        onDeviceMessageHandler.onDownloadStatusChanged(DOWNLOAD_ERROR);
    }

    private void handleSyncHistoryFinished() {
        syncHistoryState = DOWNLOAD_IDLE;
        ready = true;
        onDeviceMessageHandler.onDownloadStatusChanged(DOWNLOAD_FINISHED);
    }

    /**
     * Marks the download RUNNING and reports progress as index out of lastMeasurementIndex before
     * sending. Each request covers index to index+1, so index 4 asks for 4 to 5.
     */
    private void requestHistoryItem(int index) {
        syncHistoryState = DOWNLOAD_RUNNING;
        ready = false;
        onDeviceMessageHandler.onSyncHistoryProgress(index, lastMeasurementIndex, DOWNLOAD_RUNNING);

        SyncListOutputMessage protocolMsg = new SyncListOutputMessage();
        protocolMsg.setIndexFrom(index);
        protocolMsg.setIndexTo(index+1);
        protocol.sendMessage(protocolMsg);
    }

    /**
     * Turns a live EDC result into a Measurement stamped with the current time. It is dropped with
     * only a log when there is no device, the result is 0, dev mode is 63, or dev mode is not one
     * of 1, 2, 4, 7 to 11, 13, 15, 16 or 17; no callback tells the caller.
     */
    private void saveEDCMessage(EDCInputMessage message) {
        if (currentDevice == null) {
            Log.d(TAG, "Current device is null. Ignore EDC message: " + message);
            return;
        }

        if (message.getResult() == 0) {
            Log.d(TAG, "Ignore EDCMessage with empty result: " + message);
            return;
        } else {
            Log.d(TAG, "EDC Message recieved: " + message);
        }

        Date timestamp;
        try {
            Calendar calendar = Calendar.getInstance();
            timestamp = calendar.getTime();
        } catch (Exception e) {
            Log.e(TAG, "Calendar exception", e);
            return;
        }

        int devMode = message.getDevMode();
        if (devMode == 63) {
            Log.d(TAG, "Ignore EDCMessage with errors: " + message);
            return;
        } else if (devMode != 1
                && devMode != 2
                && devMode != 4
                && devMode != 7
                && devMode != 8
                && devMode != 9
                && devMode != 10
                && devMode != 11
                && devMode != 13
                && devMode != 15
                && devMode != 16
                && devMode != 17) {
            // Partial measurement modes
            if (devMode == 3
                    || devMode == 5
                    || devMode == 6
                    || devMode == 12
                    || devMode == 14) {
                Log.d(TAG, "Ignore EDC message with part measurement: " + message);
                return;
            } else if (devMode == 59) {
                Log.d(TAG, "Ignore EDC message with device status: " + message);
                return;
            } else {
                Log.d(TAG, "Ignore EDCMessage with type: " + message);
                return;
            }
        } else {
            // All three component timestamps equal the result time; only comp1 and comp2 are read,
            // so value3 and type3 are zero.
            Measurement measurement = new Measurement();
            measurement.setDeviceId(currentDevice.getId());
            measurement.setOperator(0);
            measurement.setResultValue(message.getResult());
            measurement.setResultTimestamp(timestamp.getTime());
            measurement.setTimestamp1(measurement.getResultTimestamp());
            measurement.setTimestamp2(measurement.getResultTimestamp());
            measurement.setTimestamp3(measurement.getResultTimestamp());
            measurement.setValue1(message.getComp1());
            measurement.setValue2(message.getComp2());
            measurement.setValue3(0);
            measurement.setType3(0);
            // The id comes from the device's measID, not from this class.
            measurement.setId(message.getMeasID());

            // Dev mode picks resultType and component types. Modes 1 and 8 leave type1 and type2
            // unset here, and 16 and 17 fall to the last branch with resultType 1 and both types
            // 1.
            if (devMode == 1) {
                measurement.setResultType(1);
            } else if (devMode == 2) {
                measurement.setResultType(6);
                measurement.setType1(1);
                measurement.setType2(1);
            } else if (devMode == 4) {
                measurement.setResultType(2);
                measurement.setType1(1);
                measurement.setType2(1);
            } else if (devMode == 7) {
                measurement.setResultType(3);
                measurement.setType1(1);
            } else if (devMode == 8) {
                measurement.setResultType(4);
            } else if (devMode == 9) {
                measurement.setResultType(4);
                measurement.setType1(4);
                measurement.setType2(4);
            } else if (devMode == 10) {
                measurement.setResultType(7);
                measurement.setType1(1);
                measurement.setType2(4);
            } else if (devMode == 11) {
                measurement.setResultType(8);
                measurement.setType1(1);
                measurement.setType2(4);
            } else if (devMode == 13) {
                measurement.setResultType(9);
                measurement.setType1(1);
                measurement.setType2(4);
            } else if (devMode == 15) {
                measurement.setResultType(10);
                measurement.setType1(1);
                measurement.setType2(1);
            } else {
                measurement.setResultType(1);
                measurement.setType1(1);
                measurement.setType2(1);
            }

            onDeviceMessageHandler.onMeasurementCreated(measurement);
        }
    }

    /**
     * Turns a sync record, live or from history, into a Measurement. It is dropped with only a log
     * when there is no device, the result is 0, errors exceed 2, calcIndicator is not 0, 3 or 4,
     * or the mode is 5 or outside 1 to 10.
     */
    private void saveSyncMessage(SyncInputMessage syncMessage) {
        if (currentDevice == null) {
            Log.d(TAG, "Current device is null. Ignore sync message: " + syncMessage);
            return;
        }

        if (syncMessage.getResult() == 0) {
            Log.d(TAG, "Ignore syncMessage with empty result: " + syncMessage);
            return;
        }

        if (syncMessage.getErrors() > 2) {
            Log.d(TAG, "Ignore syncMessage with errors: " + syncMessage);
            return;
        }

        Date timestamp;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDevice.getBirthDate());
            // Example: birth date 10:00:00 and timestamp 90 give 10:01:30 as the result time.
            calendar.add(Calendar.SECOND, syncMessage.getTimestamp());
            timestamp = calendar.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int operator;
        // calcIndicator 0 gives operator 0, which uses all three distances; 3 and 4 both give
        // operator 2.
        switch (syncMessage.getCalcIndicator()) {
            case 0:
                operator = 0;
                break;
            case 3:
                operator = 2;
                break;
            case 4:
                operator = 2;
                break;
            default: {
                Log.d(TAG, "Ignore syncMessage with invalid calcIndicator: " + syncMessage);
                return;
            }
        }

        int sMode = syncMessage.getMode();
        if (sMode == 1
                || sMode == 2
                || sMode == 3
                || sMode == 4
                || sMode == 6
                || sMode == 7
                || sMode == 8
                || sMode == 9
                || sMode == 10) {
            Measurement measurement = new Measurement();
            measurement.setDeviceId(currentDevice.getId());
            measurement.setOperator(operator);
            // Unlike the EDC path, the mode is stored as resultType unchanged.
            measurement.setResultType(sMode);
            measurement.setResultValue(syncMessage.getResult());
            measurement.setResultTimestamp(timestamp.getTime());
            measurement.setTimestamp1(measurement.getResultTimestamp());
            measurement.setTimestamp2(measurement.getResultTimestamp());
            measurement.setTimestamp3(measurement.getResultTimestamp());

            // Operator 0 copies distances 1 to 3; modes 1 and 4 set no component types here.
            if (operator == 0) {
                measurement.setValue1(syncMessage.getDistance1());
                measurement.setValue2(syncMessage.getDistance2());
                measurement.setValue3(syncMessage.getDistance3());

                if (sMode == 2) {
                    measurement.setType1(1);
                    measurement.setType2(1);
                } else if (sMode == 3) {
                    measurement.setType1(1);
                    measurement.setType2(1);
                    measurement.setType3(1);
                } else if (sMode == 6) {
                    measurement.setType1(1);
                    measurement.setType2(1);
                } else if (sMode == 7 || sMode == 8) {
                    measurement.setType1(1);
                    measurement.setType2(4);
                } else if (sMode == 9) {
                    measurement.setType1(1);
                    measurement.setType2(1);
                    measurement.setType3(4);
                } else if (sMode == 10) {
                    measurement.setType1(1);
                    measurement.setType2(1);
                    measurement.setType3(1);
                }
            } else {
                // For operator 2 both component types equal the mode, and value2 takes distance3,
                // so distance2 is not used.
                measurement.setType1(measurement.getResultType());
                measurement.setType2(measurement.getResultType());
                measurement.setValue1(syncMessage.getDistance1());
                measurement.setValue2(syncMessage.getDistance3());
            }

            onDeviceMessageHandler.onMeasurementCreated(measurement);
        }

        Log.d(TAG, "Ignore syncMessage with type: " + syncMessage);
    }
}
