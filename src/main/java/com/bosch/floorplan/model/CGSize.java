/*
 * Mutable width and height in doubles, created directly, from a RectF or by copying another size.
 */
package com.bosch.floorplan.model;

import android.graphics.RectF;

public class CGSize {

	private double height;
	private double width;

	public static CGSize Make(double width, double height) {
		return new CGSize(width, height);
	}

	public CGSize() {
		this(0, 0);
	}

	public CGSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public CGSize(RectF frame) {
		// A null frame leaves both dimensions at their default of zero.
		if (frame != null) {
			this.width = frame.width();
			this.height = frame.height();
		}
	}

	public CGSize copy() {
		return new CGSize(this.width, this.height);
	}

	public double getHeight() {
		return height;
	}

	public double getWidth() {
		return width;
	}

	public void set(CGSize size) {
		if (size != null) {
			this.width = size.width;
			this.height = size.height;
		} else {
			this.width = 0;
			this.height = 0;
		}
	}

	public void set(double width, double height) {
		this.height = height;
		this.width = width;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setWidth(double width) {
		this.width = width;
	}

}
