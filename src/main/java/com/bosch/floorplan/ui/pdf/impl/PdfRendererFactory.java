/*
 * Chooses the renderer by platform level: the PdfDocument renderer on API 19 and above, the bitmap
 * and PDFjet renderer below.
 */
package com.bosch.floorplan.ui.pdf.impl;

import android.content.Context;
import android.os.Build;

import com.bosch.floorplan.ui.pdf.IPdfRenderer;

public class PdfRendererFactory {

	public static IPdfRenderer createPdfRenderer(Context context) {
		IPdfRenderer renderer;
		if (Build.VERSION.SDK_INT >= 19) {
			renderer = new PdfRendererKitkat(context);
		} else {
			renderer = new PdfRendererBitmap(context);
		}
		return renderer;
	}
	
	private PdfRendererFactory() {
		// not allowed
	}
}
