package com.bosch.floorplan.model;

import android.graphics.PointF;

/**
 * Mutable point. Copy before keeping a point you do not own, since set and add change it in place.
 */
public class CGPoint extends PointF {

	/**
	 * Shared mutable instance: calling set or add on it changes it for every user.
	 */
	public static final CGPoint Zero = new CGPoint(0, 0);

	public static CGPoint Make(CGPoint position) {
		return new CGPoint(position);
	}

	public static CGPoint Make(double x, double y) {
		// Doubles are narrowed to float, losing precision.
		return new CGPoint((float) x, (float) y);
	}

	public static CGPoint Make(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint Make(int x, int y) {
		return new CGPoint(x, y);
	}

	public CGPoint() {
		super();
	}

	public CGPoint(float x, float y) {
		super(x, y);
	}

	public CGPoint(PointF p) {
		set(p);
	}

	/**
	 * Adds the coordinates of a {@code CGPoint} object to this {@code CGPoint}.
	 * 
	 * @param point
	 *            the {@code CGPoint} object
	 */
	public void add(CGPoint point) {
		// A null point is ignored and this point stays unchanged.
		if (point != null) {
			add(point.x, point.y);
		}
	}

	/**
	 * Adds the values to the coordinates of this {@code CGPoint}.
	 * 
	 * @param dx
	 *            the x-coordinate
	 * @param dy
	 *            the y-coordinate
	 */
	public void add(float dx, float dy) {
		set(x + dx, y + dy);
	}

	/**
	 * Sets the coordinates of this {@code CGPoint} object to the coordinates of
	 * the specified {@code CGPoint} object.
	 * 
	 * @param point
	 *            the {@code CGPoint} object to be copied.
	 */
	public void set(CGPoint point) {
		if (point != null) {
			set(point.x, point.y);
		}
	}
	
	public CGPoint copy() {
		return new CGPoint(this);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof PointF) {
			// Compares coordinates only, with exact float equality, so a CGPoint equals any PointF
			// with the same x and y.
			return x == ((PointF)o).x && y == ((PointF)o).y;
		} else {
			return super.equals(o);
		}
	}

	// overriding hashCode in order to maintain the equals-hashCode-contract
	@Override
	public int hashCode() {
		// This is ok, because the coordinates of a CGPoint are usually
		// positions relative to the
		// absolute coordinates like floor, ground,...
	    return (int) (1000000 * x + y);
	}
	
}
