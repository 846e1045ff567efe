package com.bosch.floorplan.bluetooth.old;

/**
 * Superclass for BT exceptions
 * 
 */
public class BluetoothException extends Exception {

	/**
	 * Catching this type also catches its subclass BluetoothNotSupportedException.
	 */
	private static final long serialVersionUID = 1L;

}
