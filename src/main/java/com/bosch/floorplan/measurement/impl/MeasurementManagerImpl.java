/*
 * Keeps the most recent device measurements, newest first and at most 50. It loads them from
 * measurements.json in the app data folder when constructed and rewrites that file after each
 * accepted reading. Bluetooth callbacks feed didReceiveMeasurement, which updates the list under
 * syncMeasurements, marks it dirty, posts a change notice and saves. The nested handler holds the
 * listeners and delivers notices on the main looper. Readers get a copy of the list, not the list
 * itself.
 */
package com.bosch.floorplan.measurement.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bosch.floorplan.bluetooth.IBTDeviceManager;
import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.floorplan.measurement.IMeasurementManager;
import com.bosch.floorplan.measurement.OnMeasurementsChangedListener;
import com.bosch.floorplan.model.MeasurementModel;
import com.bosch.floorplan.ui.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementManagerImpl implements IMeasurementManager, BTDeviceManagerImpl.OnBTDeviceListener {
	/**
	 * Delivers change notices on the main looper. Its listener list exists only while at least one
	 * listener is registered, so with none registered no notice is posted.
	 */
	private static class MeasurementHandler extends Handler {
		private static final int MSG_NOTIFY = 1;
		private CopyOnWriteArrayList<OnMeasurementsChangedListener> listeners;
		private final MeasurementManagerImpl manager;
		private final Object syncListener = new Object();
		
		public MeasurementHandler(MeasurementManagerImpl manager) {
			super(Looper.getMainLooper());
			
			this.manager = manager;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The copy-on-write iterator walks a snapshot, so a listener that registers or
			// unregisters during dispatch does not disturb this loop.
			final Iterator<OnMeasurementsChangedListener> iterator = getIterator();
			if (iterator != null) {
				while (iterator.hasNext()) {
					final OnMeasurementsChangedListener listener = iterator.next();
					listener.onMeasurementsChanged(manager);
				}
			}
		}
		
		public void registerChangedNotification(OnMeasurementsChangedListener notification) {
			synchronized (syncListener) {
				// Created lazily here and dropped again when the last listener unregisters.
				if (listeners == null) {
					listeners = new CopyOnWriteArrayList<OnMeasurementsChangedListener>();
				}
				
				// A listener that is already present, judged by equals, is not added a second
				// time.
				if (!listeners.contains(notification)) {
					listeners.add(notification);
				}
			}
		}
		
		public void sendChangedNotification() {
			synchronized (syncListener) {
				if (listeners != null) {
					// Dropping a pending notice before posting a new one folds a burst of changes
					// into a single callback per listener.
					removeMessages(MSG_NOTIFY);
					sendEmptyMessage(MSG_NOTIFY);
				}
			}
		}
		
		public void unregisterChangedNotification(OnMeasurementsChangedListener notification) {
			synchronized (syncListener) {
				if (listeners != null) {
					listeners.remove(notification);
					// Resetting to null makes sendChangedNotification skip posting once nobody
					// listens.
					if (listeners.size() == 0) {
						listeners = null;
					}
				}
			}
		}
		
		private Iterator<OnMeasurementsChangedListener> getIterator() {
			synchronized (syncListener) {
				Iterator<OnMeasurementsChangedListener> iterator = null;
				if (listeners != null) {
					iterator = listeners.iterator();
				}
				
				return iterator;
			}
		}
	};

	/**
	 * Lock for every read and write of measurements, including the load in fromJSON and the
	 * snapshot in toJSON.
	 */
	private final Object syncMeasurements = new Object();
	/**
	 * Set when the list changes and cleared by saveMeasurements; volatile, so a write is seen by a
	 * save on another thread.
	 */
	private volatile boolean isDirty = false;
	private final List<MeasurementModel> measurements = new ArrayList<MeasurementModel>();
	
	private final MeasurementHandler measurementHandler = new MeasurementHandler(this);
	private final File documentsFolder;

	public static IMeasurementManager newInstance(Context ctxt, IBTDeviceManager btDeviceManager) {
		return new MeasurementManagerImpl(ctxt, btDeviceManager);
	}
	
	public MeasurementManagerImpl(Context ctxt, IBTDeviceManager btDeviceManager) {
		documentsFolder = FileUtils.getDataDir(ctxt);
		final File measurementsFile = new File(documentsFolder, "measurements.json");
		final JSONObject json = FileUtils.jsonObjectFromFile(measurementsFile);
		// A null result leaves the list empty, because fromJSON ignores it.
		fromJSON(json);
	
		// Registers only after the saved list is loaded, so incoming readings are placed in front
		// of it.
		btDeviceManager.addOnBTDeviceListener(this);
	
	}

	@Override
	public void connectivityStatusChanged(int status) {
		
	}

	@Override
	public void didReceiveMeasurement(Measurement syncMessage) {
		boolean isValidMeasurement = false;
		final float result = syncMessage.getResultValue();
		final int measurementType = syncMessage.getResultType();
		
		// Only readings of result type 1 with a positive value are kept; anything else is dropped
		// with no notice and no save.
		if (measurementType == 1) {
			if (result > 0) {
				isValidMeasurement = true;
			}
		}
		
		if (isValidMeasurement) {
			// The model scales the device value by 1000 and gives the reading a fresh identifier.
			final MeasurementModel measurement = new MeasurementModel(syncMessage);
			synchronized (syncMeasurements) {
				// Inserting at index 0 keeps the list newest first, and trimming index 50 drops
				// the oldest entry. With 50 stored, a new reading makes 51, and the entry that was
				// last is removed.
				measurements.add(0, measurement);
				while (measurements.size() > 50) {
					measurements.remove(50);
				}
			}
			// Set before saving, so that saveMeasurements actually writes the file.
			isDirty = true;
			sendChangedNotification();
			saveMeasurements();
		}
	}
	
	@Override
	public int getCount() {
		// Returns the number of measurements hold by the manager
		synchronized (syncMeasurements) {
			return measurements.size();
		}
	}
	
	@Override
	public List<MeasurementModel> getMeasurements() {
		// Returns all measurements currently hold by the manager
		synchronized (syncMeasurements) {
			// A copy, so callers can iterate it while new readings arrive.
			return new ArrayList<MeasurementModel>(measurements);
		}
	}
	
	@Override
	public void onDeviceConnected() {
		
	}

	@Override
	public void onDeviceDisconnected() {
		
	}

	@Override
	public void onDeviceListChanged(ArrayList<BluetoothDevice> deviceList) {
		
	}

	@Override
	public void onMeasurementResult(float val) {
		
	}

	@Override
	public void registerChangedNotification(OnMeasurementsChangedListener notification) {
		measurementHandler.registerChangedNotification(notification);
	}
	
	@Override
	public void saveMeasurements() {
		// Saves measurements to file, if this measurement manager has changes

		if (isDirty) {
			// Cleared before the snapshot is taken, so a reading added meanwhile sets the flag
			// again and is written by a later save.
			isDirty = false;
			
			JSONObject json = toJSON();
			
			File measurementsFile = new File(documentsFolder, "measurements.json");
			FileUtils.jsonToFile(json, measurementsFile);
		}
	}
	
	@Override
	public void unregisterChangedNotification(OnMeasurementsChangedListener notification) {
		measurementHandler.unregisterChangedNotification(notification);
	}

	/**
	 * Entries for which fromJSON returns null are skipped. The rest are appended in file order,
	 * which keeps the saved newest-first order. The caller holds syncMeasurements.
	 */
	private void addMeasurement(JSONArray _measurements, int ix) {
		final JSONObject subJson = _measurements.optJSONObject(ix);
		final MeasurementModel measurement = MeasurementModel.fromJSON(subJson);
		if (measurement != null) {
			measurements.add(measurement);
		}
	}

	private void fromJSON(JSONObject json) {
		if (json != null) {
			// A null json, or a missing or non-array "measurements" key, leaves the list
			// unchanged.
			final JSONArray _measurements = json.optJSONArray("measurements");
			if (_measurements != null) {
				synchronized (syncMeasurements) {
					for (int i=0; i<_measurements.length(); i++) {
						addMeasurement(_measurements, i); 
					}
				}
			}
		}
	}

	private void sendChangedNotification() {
		measurementHandler.sendChangedNotification();
	}
	
	/**
	 * Writes the list in its current newest-first order under the lock. On a JSONException the
	 * error is printed and the object may lack the array.
	 */
	private JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		
		try {
			final JSONArray _measurements = new JSONArray();
			synchronized (syncMeasurements) {
				for (MeasurementModel measurement: measurements) {
					_measurements.put(measurement.toJSON());
				}
			}
			json.put("measurements", _measurements);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
