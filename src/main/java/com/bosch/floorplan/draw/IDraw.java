/*
 * Empty interface with no members, implemented by DrawCanvas and DrawPdf.
 */
package com.bosch.floorplan.draw;

public interface IDraw {


}
