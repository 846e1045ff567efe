/*
 * Runs the RFCOMM connect on a worker thread and lets the caller thread, that worker and the main
 * thread share one lock on this object. State, socket and streams change together only inside that
 * lock, so a close that lands mid-connect is seen by connect(), which then drops its new socket
 * and reports nothing. Observers receive this object and read the outcome through getState and the
 * stream getters.
 */
package com.bosch.floorplan.bluetooth.old;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serial port (RFCOMM) connection to a Bluetooth device. openConnection connects on a background
 * thread; the outcome (2 connected, 3 failed) reaches the observers on the main thread.
 * closeConnection reports 0 at once, on the caller's thread.
 */
public class BluetoothConnection implements MtAsyncConnection {

	private static final String TAG = "BluetoothConnection";

	/**
	 * The Serial Port Profile service.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	/**
	 * Observers are notified from the caller's thread and from the main thread, and the list
	 * iterates over a snapshot, so an observer may add or remove observers inside its own
	 * callback.
	 */
	private final CopyOnWriteArrayList<MTAsyncConnectionObserver> observers = new CopyOnWriteArrayList<MTAsyncConnectionObserver>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * These three are written only under the object lock. The getters read them without it, so
	 * they are null before a connect succeeds and after a close.
	 */
	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Volatile so getState on any thread sees the latest value without taking the lock.
	 */
	private volatile int state = STATE_CLOSED;

	public BluetoothConnection(BluetoothDevice device) {
		this.device = device;
	}

	@Override
	public void addObserver(MTAsyncConnectionObserver observer) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(MTAsyncConnectionObserver observer) {
		observers.remove(observer);
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public void openConnection() {
		synchronized (this) {
			state = STATE_CONNECTING;
		}
		// The connecting state is reported synchronously, before the worker thread exists.
		notifyObservers();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}, TAG);
		thread.start();
	}

	@Override
	public void closeConnection() {
		synchronized (this) {
			state = STATE_CLOSED;
			closeSocket();
		}
		notifyObservers();
	}

	private void connect() {
		BluetoothSocket newSocket = null;
		try {
			newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			// Blocks until the link is up or throws IOException, which is why this runs off the
			// caller's thread.
			newSocket.connect();
			synchronized (this) {
				// A close while connecting wins: the new socket is dropped.
				if (state != STATE_CONNECTING) {
					newSocket.close();
					return;
				}
				socket = newSocket;
				inputStream = newSocket.getInputStream();
				outputStream = newSocket.getOutputStream();
				state = STATE_CONNECTED;
			}
		} catch (IOException e) {
			Log.e(TAG, "Connecting failed", e);
			synchronized (this) {
				// Null when createRfcommSocketToServiceRecord itself threw.
				if (newSocket != null) {
					try {
						newSocket.close();
					} catch (IOException ignored) {
					}
				}
				// A close during a failed connect keeps the closed state and suppresses the
				// failure report.
				if (state != STATE_CONNECTING) {
					return;
				}
				state = STATE_FAILED;
			}
		}

		// Reached only after a connecting-to-connected or connecting-to-failed change; both early
		// returns skip it because closeConnection already notified.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyObservers();
			}
		});
	}

	/**
	 * Must run under the object lock, as closeConnection does. A null socket makes it a no-op, so
	 * closing twice is harmless.
	 */
	private void closeSocket() {
		if (socket != null) {
			try {
				// The streams are closed too, so a reader blocked on them returns.
				socket.close();
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Closing failed", e);
			}
			// Cleared even when a close threw, so the getters never hand out closed streams.
			socket = null;
			inputStream = null;
			outputStream = null;
		}
	}

	private void notifyObservers() {
		for (MTAsyncConnectionObserver observer : observers) {
			observer.onConnectionStateChanged(this);
		}
	}
}
