/*
 * Plain enum of display modes with no explicit codes; constants differ only by name and ordinal.
 */
package com.bosch.floorplan.enums;

public enum DisplayMode {
    None,
    Drawing,
    Background,
    Magnifier,
    Navigator,
    Preview,
    Export
}
