/*
 * Plain enum of gesture stages; None is declared last, so its ordinal is 4.
 */
package com.bosch.floorplan.enums;

public enum UIGestureRecognizerState {
    Start,
    Began,
    Changed,
    Ended,
    None
}
