/*
 * Contract for a Bluetooth device manager, with BTDeviceManagerImpl as the implementation the app
 * builds. The calls that need the adapter declare BluetoothNotSupportedException, and listeners
 * use that implementation's nested listener type.
 */
package com.bosch.floorplan.bluetooth;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;

import com.bosch.floorplan.bluetooth.impl.BTDeviceManagerImpl;
import com.bosch.floorplan.bluetooth.old.BluetoothNotSupportedException;

import java.util.ArrayList;
import java.util.Set;

public interface IBTDeviceManager {

	public boolean isBluetoothSupported();

	public boolean isBluetoothEnabled();

	public boolean enableBuethooth(Fragment fragment) throws BluetoothNotSupportedException;

	// Scan and detect devices
	public boolean startDiscovery() throws BluetoothNotSupportedException;
	public void cancelDiscovery();

	// Connect devices
	public boolean connect(BluetoothDevice device)
			throws BluetoothNotSupportedException;

	// Auto connect
	public boolean startAutoConnect(String deviceAddress) throws BluetoothNotSupportedException;

	public void stopAutoConnect();

    // System paired devices
	public Set<BluetoothDevice> getBondedDevices()
			throws BluetoothNotSupportedException;
	/**
	 * Pairing reports a boolean result while unpairing returns nothing; neither declares
	 * BluetoothNotSupportedException.
	 */
	public boolean pairDevice(BluetoothDevice device);
	public void unpairDevice(BluetoothDevice device);

    public String getConnectedDeviceName();

	// Get connection state
	public int getConnectionState();

	public boolean isConnected();

	// Get status text
	public String getStatusText();

	public ArrayList<BluetoothDevice> getDeviceList();

	// insert bluetooth event observer
	public void addOnBTDeviceListener(BTDeviceManagerImpl.OnBTDeviceListener listener);
	public void removeOnBTDeviceListener(BTDeviceManagerImpl.OnBTDeviceListener listener);

	public void disconnect();

	/**
	 * FloorPlanApp.onTerminate calls this after saving measurements, as the last manager call
	 * there.
	 */
	public void unregister();

}
