package com.bosch.floorplan.bluetooth.old;

import java.util.Date;

/**
 * The device a controller talks to. The birth date is the moment the device's clock started, so a
 * device timestamp in seconds plus the birth date gives the time of a measurement.
 */
public class GLMDevice {

	private String name;
	private String macAddress;
	private Date birthDate;

	/**
	 * The MAC address identifies the device.
	 */
	public String getId() {
		return macAddress;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}
}
