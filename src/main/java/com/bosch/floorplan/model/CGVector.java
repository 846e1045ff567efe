/*
 * Mutable two-dimensional displacement whose dx and dy are public fields.
 */
package com.bosch.floorplan.model;

public class CGVector {

	public static CGVector Make(double x, double y) {
		return new CGVector(x, y);
	}

	public double dx;
	public double dy;

	public CGVector() {
		super();
	}

	public CGVector(CGPoint pt1, CGPoint pt2) {
		// Points from pt1 to pt2: from (1,2) to (4,6) gives (3,4).
		this(pt2.x - pt1.x, pt2.y - pt1.y);
	}

	public CGVector(CGVector v) {
		this(v.dx, v.dy);
	}

	public CGVector(double dx, double dy) {
		super();
		this.dx = dx;
		this.dy = dy;
	}

	public CGVector copy() {
		return new CGVector(this.dx, this.dy);
	}

}
