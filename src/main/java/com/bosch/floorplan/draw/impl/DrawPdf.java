/*
 * Implements the memberless IDraw; its constructor accepts an Android PdfDocument page.
 */
package com.bosch.floorplan.draw.impl;

import android.graphics.pdf.PdfDocument;

import com.bosch.floorplan.draw.IDraw;

public class DrawPdf implements IDraw {
    public DrawPdf(PdfDocument.Page pdfPage) {
    }
}
