/*
 * Splits PDF export into a settings-driven export, page rendering through a renderer, and sending
 * the result.
 */
package com.bosch.floorplan.ui.pdf;

import com.bosch.floorplan.settings.ExportSettings;

public interface IPdfExporter {
	
	void exportPdf(ExportSettings settings);
	
	boolean renderPdf(IPdfRenderer renderer, ExportSettings settings);
	
	boolean sendPdf(IPdfRenderer renderer);
}
