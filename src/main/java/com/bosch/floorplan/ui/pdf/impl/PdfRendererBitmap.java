/*
 * Builds a PDF with the PDFjet library by drawing each page onto an in-memory RGB_565 bitmap,
 * saving it as a JPEG in the public Pictures directory, and placing that image on an A4 landscape
 * PDF page. The PDF file and its output stream are opened on the first createPdfPage call and
 * reused for later pages. Each page needs createPdfPage before endPage, because endPage saves,
 * recycles and reloads the bitmap that createPdfPage made. close finishes the document and drops
 * the file reference if PDFjet fails.
 */
package com.bosch.floorplan.ui.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.bosch.floorplan.ui.utils.BitmapUtils;
import com.pdfjet.A4;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfRendererBitmap extends PdfRendererBase {

	private Bitmap bitmap;
	private File bitmapFile;
	private FileOutputStream fos;
	private File pdfFile;
	private PDF pdf;
	
	/**
	 * endPage scales each page image by 70 / dpi; at the default 300 a 3000-pixel-wide bitmap
	 * becomes 700 units wide on the PDF page.
	 */
	private float dpi;

	public PdfRendererBitmap(Context context) {
		super(context);
		dpi = 300.0f;
	}

	@Override
	public void close() {
		if (pdf != null) {
			try {
				pdf.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A PDF that could not be finished is deleted, and getPdfFile then gives null so
				// callers can tell the export failed.
				if (pdfFile != null) {
					pdfFile.delete();
				}
				pdfFile = null;
			}
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public File getPdfFile() {
		return pdfFile;
	}

	@Override
	protected Canvas createPdfPage(int pageWidth, int pageHeight, int pageIndex) {
		File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (pdf == null) {
			try {
				pdfFile = new File(externalDir, "FloorPlanExport.pdf");
				fos = new FileOutputStream(pdfFile);
				pdf = new PDF(fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (pdf != null) {
			bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
			// The JPEG name uses the index as passed in, so index 2 writes page2.jpg next to the
			// PDF.
			bitmapFile = new File(externalDir, "page" + (pageIndex++) + ".jpg");
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			return canvas;
		} else {
			return null;
		}
	}

	@Override
	protected boolean endPage() {
		super.endPage();
		BitmapUtils.saveBitmapAsImage(bitmapFile, bitmap);
		pdfContext = null;
		// The bitmap is recycled only after the JPEG is written, because saving reads its pixels;
		// the page image is loaded back from the file below.
		bitmap.recycle();
		bitmap = null;
		System.gc();
		try {
			Page pdfPage = new Page(pdf, A4.LANDSCAPE);
			Image pdfImage = new Image(pdf, new FileInputStream(bitmapFile), 0);
			pdfImage.setLocation(0f, 0f);
			pdfImage.scaleBy(70f / dpi);
			pdfImage.drawOn(pdfPage);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// False tells the caller that PDFjet could not add this page.
		return false;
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
