/*
 * Builds a PDF with Android's PdfDocument, drawing each page directly on the canvas the framework
 * gives for that page. The document and the output stream to FloorPlanExport.pdf in the public
 * Pictures directory are created on the first createPdfPage and reused. Each page must be started
 * by createPdfPage and finished by endPage before the next one starts. Nothing reaches the file
 * until close, which writes the whole document at once.
 */
package com.bosch.floorplan.ui.pdf.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PdfRendererKitkat extends PdfRendererBase {

	private PdfDocument.Page page;
	private FileOutputStream fos;
	private File pdfFile;
	private PdfDocument pdf;

	private float dpi;

	public PdfRendererKitkat(Context context) {
		super(context);
		// PdfDocument page sizes are in PostScript points, 72 per inch, so one drawing unit equals
		// one point.
		dpi = 72.0f;
	}

	@Override
	@SuppressLint("NewApi")
	public void close() {
		if (pdf != null) {
			boolean failed = false;
			try {
				// A failure in either the write or the stream close marks the file as failed.
				pdf.writeTo(fos);
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			// The document is released even after a failure; clearing the fields makes a second
			// close do nothing.
			pdf.close();
			fos = null;
			pdf = null;
			// As in PdfRendererBitmap, a file that could not be written whole is deleted and
			// getPdfFile gives null.
			if (failed) {
				pdfFile.delete();
				pdfFile = null;
			}
		}
	}

	@Override
	public File getPdfFile() {
		return pdfFile;
	}

	@Override
	protected Canvas createPdfPage(int pageWidth, int pageHeight, int pageIndex) {
		// pageIndex becomes the page number recorded in the page info.
		PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex).create();
		if (pdf == null) {
			try {
				File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				pdfFile = new File(externalDir, "FloorPlanExport.pdf");
				fos = new FileOutputStream(pdfFile);
				pdf = new PdfDocument();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (pdf != null) {
			page = pdf.startPage(pi);
			return page.getCanvas();
		} else {
			return null;
		}
	}

	@Override
	protected boolean endPage() {
		super.endPage();
		pdf.finishPage(page);
		return true;
	}

	@Override
	protected float getDPI() {
		return dpi;
	}
	
	@Override
	protected void setDPI(float dpi) {
		this.dpi = dpi;
	}
}
