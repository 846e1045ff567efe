/*
 * Lists three ISO A-series page sizes: A4, A3 and A2.
 */
package com.bosch.floorplan.enums;

public enum PdfPageSize {
    A4,
    A3,
    A2
}
