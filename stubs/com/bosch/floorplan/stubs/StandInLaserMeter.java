package com.bosch.floorplan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth laser meter, a device that is not rebuilt. It sits behind the socket
 * Robolectric's BluetoothDevice hands out (ShadowBluetoothSocket's input feeder and output sink),
 * reads the app's request frames and answers them in the wire format of MtFrameConstants.
 *
 * <pre>
 * StandInLaserMeter meter = StandInLaserMeter.pair(StandInLaserMeter.GLM_100);
 *         // adapter enabled, a bonded device of that name; the meter waits for the app to connect
 * meter.getDevice();          // the BluetoothDevice to connect to (also among the bonded devices)
 * meter.measure(2.75);        // a distance in metres, sent as after a press of the measure button
 * meter.measure(2, 4.5);      // a result in another device mode (sync model: 2 area; EDC model: 4 area)
 * meter.ignoreNextRequest();  // the next request the app sends gets no answer
 * meter.isConnected();       // the app has connected and sent a request; false again once the
 *                             // meter is ready for a new connection after the app closed it
 * meter.isAutoSyncOn();       // the app has switched automatic sending on
 * meter.close();              // stop serving (call after each test)
 * </pre>
 *
 * The name picks the dialect as the app's controller does: a name with "50" is a model that reports
 * in EDC messages, one with "100" reports in sync messages. Measurements are only sent while the app
 * has switched automatic sending on; every measurement is also kept in the meter's list. Robolectric
 * hands out a single socket, and a closed one cannot connect again, so after the app closes it the
 * meter puts a new one in place: wait for !isConnected() before connecting again. One meter at a
 * time.
 */
public class StandInLaserMeter implements MtFrameConstants {

	public static final String GLM_100 = "Bosch GLM 100 C";
	public static final String GLM_50 = "Bosch GLM 50 C";

	private static final String ADDRESS = "00:13:43:0A:1B:2C";

	private final BluetoothDevice device;
	private final boolean edcModel;
	private final long bootTime = System.currentTimeMillis();
	private final List<float[]> measurements = new ArrayList<float[]>();
	private final Thread thread;

	private volatile BluetoothSocket socket;
	private volatile InputStream requests;
	private volatile OutputStream answers;
	private volatile boolean running = true;
	private volatile boolean connected;
	private volatile boolean autoSyncOn;
	private volatile boolean ignoreNextRequest;
	private int[] settings = {1, 0, 1, 0, 0, 1, 1};

	/**
	 * Turns the default adapter on and adds a bonded device with the given name, served by a new
	 * meter.
	 */
	public static StandInLaserMeter pair(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return new StandInLaserMeter(device);
	}

	private StandInLaserMeter(BluetoothDevice device) {
		this.device = device;
		this.edcModel = device.getName().contains("50");
		plugSocket();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "StandInLaserMeter");
		thread.setDaemon(true);
		thread.start();
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAutoSyncOn() {
		return autoSyncOn;
	}

	public void ignoreNextRequest() {
		ignoreNextRequest = true;
	}

	/**
	 * A distance measurement in metres.
	 */
	public void measure(double metres) {
		measure(1, metres);
	}

	/**
	 * A measurement in the given device mode (sync model: MeasurementType codes, 1 distance, 2 area,
	 * 4 angle...; EDC model: its device modes, 1 distance, 4 area...).
	 */
	public void measure(int mode, double value) {
		float[] entry = {mode, (float) value, seconds()};
		synchronized (measurements) {
			measurements.add(entry);
		}
		if (connected && autoSyncOn) {
			send(FRAME_MODE_PUSH, edcModel ? COMMAND_EDC : COMMAND_SYNC, entry);
		}
	}

	/**
	 * Switches the meter off and waits until its thread has ended, so that nothing of it runs on
	 * into the next test.
	 */
	public void close() {
		running = false;
		thread.interrupt();
		try {
			answers.close();
			thread.join(5000);
		} catch (IOException ignored) {
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Takes the socket the device hands out next; after the app closed the last one, a new one.
	 */
	private synchronized void plugSocket() {
		try {
			if (socket != null) {
				answers.close();
				ShadowBluetoothDevice.reset();
			}
			socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowBluetoothSocket shadow = shadowOf(socket);
		requests = shadow.getOutputStreamSink();
		answers = shadow.getInputStreamFeeder();
		connected = false;
		autoSyncOn = false;
	}

	private void serve() {
		while (running) {
			MtBaseFrame request;
			try {
				request = MtBaseFrame.read(requests);
			} catch (EOFException e) {
				// The app closed the socket.
				if (running) {
					plugSocket();
				}
				continue;
			} catch (IOException e) {
				// Interrupted by close(), or the app's last writing thread has ended.
				pause();
				continue;
			}
			connected = true;
			if (ignoreNextRequest) {
				ignoreNextRequest = false;
				continue;
			}
			answer(request);
		}
	}

	private void answer(MtBaseFrame request) {
		byte command = request.getCommand();
		request.reset();
		switch (command) {
			case COMMAND_SYNC:
				autoSyncOn = request.popUint8FromPayloadData() == 1;
				send(FRAME_MODE_RESPONSE, command, new float[] {1, 0, seconds()});
				break;
			case COMMAND_EDC:
				autoSyncOn = request.popUint8FromPayloadData() == 1;
				send(FRAME_MODE_RESPONSE, command, new float[] {1, 0, seconds()});
				break;
			case COMMAND_SYNC_LIST:
				answerList(request.popUint16FromPayloadData(), request.popUint16FromPayloadData());
				break;
			case COMMAND_GET_SETTINGS:
				MtBaseFrame frame = frame(FRAME_MODE_RESPONSE, command);
				for (int value : settings) {
					frame.pushUint8ToData(value);
				}
				write(frame);
				break;
			case COMMAND_SET_SETTINGS:
				for (int i = 0; i < settings.length; i++) {
					settings[i] = request.popUint8FromPayloadData();
				}
				write(frame(FRAME_MODE_RESPONSE, command));
				break;
			case COMMAND_LASER_ON:
			case COMMAND_LASER_OFF:
				write(frame(FRAME_MODE_RESPONSE, command));
				break;
			case COMMAND_DO_ECHO:
			case COMMAND_KEYPAD_PATTERN:
				MtBaseFrame echo = frame(FRAME_MODE_RESPONSE, command);
				echo.pushUint32ToData(request.popUint32FromPayloadData());
				write(echo);
				break;
			default:
				// Unknown commands get no answer.
				break;
		}
	}

	private void answerList(int indexFrom, int indexTo) {
		MtBaseFrame frame = frame(FRAME_MODE_RESPONSE, COMMAND_SYNC_LIST);
		frame.pushUint16ToData(indexFrom);
		frame.pushUint16ToData(indexTo);
		List<float[]> entries = new ArrayList<float[]>();
		synchronized (measurements) {
			for (int i = indexFrom; i <= indexTo && i < measurements.size(); i++) {
				entries.add(measurements.get(i));
			}
		}
		frame.pushUint8ToData(entries.size());
		for (float[] entry : entries) {
			pushSyncInput(frame, entry);
		}
		write(frame);
	}

	/**
	 * entry: mode, value, device time in seconds.
	 */
	private void send(int mode, byte command, float[] entry) {
		MtBaseFrame frame = frame(mode, command);
		if (command == COMMAND_EDC) {
			frame.pushUint8ToData((int) entry[0]);
			frame.pushUint16ToData(listSize());
			frame.pushFloatToData(entry[1]);
			frame.pushFloatToData(entry[1]);
			frame.pushFloatToData(0f);
		} else {
			pushSyncInput(frame, entry);
		}
		write(frame);
	}

	private void pushSyncInput(MtBaseFrame frame, float[] entry) {
		frame.pushUint8ToData((int) entry[0]); // mode
		frame.pushUint8ToData(0); // calcIndicator
		frame.pushUint8ToData(0); // distReference
		frame.pushUint8ToData(0); // angleReference
		frame.pushUint8ToData(0); // configUnits: metric
		frame.pushUint8ToData(80); // soc
		frame.pushUint8ToData(21); // temperature
		frame.pushUint8ToData(1); // laserOn
		frame.pushUint8ToData(0); // errors
		frame.pushFloatToData(entry[1]); // result
		frame.pushFloatToData(entry[1]); // distance1
		frame.pushFloatToData(0f);
		frame.pushFloatToData(0f);
		frame.pushFloatToData(0f); // angle
		frame.pushUint32ToData((int) entry[2]); // timestamp
		frame.pushUint16ToData(listSize()); // measListIndex
	}

	private MtBaseFrame frame(int mode, byte command) {
		MtBaseFrame frame = new MtBaseFrame(MAX_PAYLOAD_LENGTH);
		frame.setFrameMode(mode);
		frame.setCommand(command);
		return frame;
	}

	private synchronized void write(MtBaseFrame frame) {
		try {
			answers.write(frame.toBytes());
			answers.flush();
		} catch (IOException e) {
			// Nobody reads any more: the app went away.
		}
	}

	private int listSize() {
		synchronized (measurements) {
			return measurements.size();
		}
	}

	private int seconds() {
		return (int) ((System.currentTimeMillis() - bootTime) / 1000);
	}

	private void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			running = false;
		}
	}
}
