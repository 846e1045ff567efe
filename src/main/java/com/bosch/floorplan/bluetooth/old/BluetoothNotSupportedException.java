package com.bosch.floorplan.bluetooth.old;

/**
 * Thrown when Bluetooth isn't supported on the device.
 * 
 */
public class BluetoothNotSupportedException extends BluetoothException {

	/**
	 * Fixed at 1, so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
