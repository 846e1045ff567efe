/*
 * Serializable holder for the date an export was made.
 */
package com.bosch.floorplan.model;

import java.io.Serializable;
import java.util.Date;

public class ExportData implements Serializable {
	private Date exportedDate;

	public Date getExportedDate() {
		return exportedDate;
	}

	public void setExportedDate(Date exportedDate) {
		this.exportedDate = exportedDate;
	}
}
