/*
 * Callback interface through which code handling device messages reports settings, download and
 * history-sync status, errors, sync containers and new measurements; every method returns nothing.
 */
package com.bosch.floorplan.bluetooth;

import com.bosch.floorplan.bluetooth.old.DeviceSettings;
import com.bosch.floorplan.bluetooth.old.MTSyncContainer;
import com.bosch.floorplan.bluetooth.old.Measurement;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

public interface OnDeviceMessageHandler {
	// Device settings
	public void onSettingsReceived(DeviceSettings s);
	public void onSettingsUpdated(SimpleMessage result);

	public void onDownloadStatusChanged(int status);

	public void onError(String s);

	public void onSyncHistoryProgress(int total, int current, int status);

	public void onSyncContainerReceived(MTSyncContainer syncContainer);

	public void onMeasurementCreated(Measurement m);
}
