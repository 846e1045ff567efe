/*
 * Implements IDraw, which declares nothing, so the class body stays empty.
 */
package com.bosch.floorplan.draw.impl;

import com.bosch.floorplan.draw.IDraw;

public class DrawCanvas implements IDraw {
}
