/*
 * Builds rectangles from an origin and a size, intersects lines, measures distances between points
 * and from a point to a line, and rescales vectors. Each overload hands its work to one core
 * formula, so a change to DistanceBetweenPoints, CGVectorLength, CGPointLineLineIntersection or
 * CGPointCenter reaches every variant that calls it.
 */
package com.bosch.floorplan.ui.utils;

import android.graphics.RectF;

import com.bosch.floorplan.model.CGPoint;
import com.bosch.floorplan.model.CGVector;

/**
 * Plane geometry on CGPoint and CGVector. Methods named for a
 * point return a new point; the vector methods with no result change the vector they are given.
 */
public class MathUtils {

	/**
	 * This is a limit on the absolute cross product of the two directions. It is not scaled by
	 * their lengths, so very short vectors count as parallel sooner.
	 */
	private static final double EPSILON = 1e-9;

	/**
	 * Turns an origin and a size into left, top, right and bottom: x 10, y 20, w 5 and h 6 give
	 * (10, 20, 15, 26). The result is written into out and returned, so one RectF can be reused.
	 */
	public static RectF CGRectMake(RectF out, double x, double y, double w, double h) {
		out.set((float) x, (float) y, (float) (x + w), (float) (y + h));
		return out;
	}

	public static RectF CGRectMake(double x, double y, double w, double h) {
		return CGRectMake(new RectF(), x, y, w, h);
	}

	/**
	 * Where the lines p1 + t·v1 and p2 + s·v2 meet. Parallel lines have no single crossing, so a
	 * copy of p1 is returned.
	 */
	public static CGPoint CGPointLineLineIntersection(CGPoint p1, CGVector v1, CGPoint p2, CGVector v2) {
		return CGPointLineLineIntersection(p1, v1, p2.x, p2.y, v2);
	}

	public static CGPoint CGPointLineLineIntersection(CGPoint p1, CGVector v1, float x2, float y2, CGVector v2) {
		// The cross product of the two directions; it is zero for parallel or coinciding lines.
		final double d = v1.dx * v2.dy - v1.dy * v2.dx;
		if (Math.abs(d) < EPSILON) {
			return new CGPoint(p1);
		}
		// Solves p1 + t·v1 = p2 + s·v2 for t. For example, p1 (0, 0), v1 (1, 0), p2 (2, 3) and v2
		// (0, 1) give d 1, t 2 and the point (2, 0).
		final double t = ((x2 - p1.x) * v2.dy - (y2 - p1.y) * v2.dx) / d;
		return CGPoint.Make(p1.x + t * v1.dx, p1.y + t * v1.dy);
	}

	public static CGPoint PointLineLineIntersection(CGPoint p1, CGVector v1, CGPoint p2, CGVector v2) {
		return CGPointLineLineIntersection(p1, v1, p2, v2);
	}

	public static CGVector CGVectorCrossProduct(CGVector v) {
		// A perpendicular of the same length: (1, 0) becomes (0, -1).
		return new CGVector(v.dy, -v.dx);
	}

	/**
	 * The direction of v in [0, 2π).
	 */
	public static double ArcFromVector(CGVector v, double length) {
		// atan2 gives (-π, π]; adding 2π to a negative value maps -π/2, for example, to 3π/2.
		double arc = Math.atan2(v.dy, v.dx);
		if (arc < 0.0) {
			arc += Math.PI * 2.0;
		}
		return arc;
	}

	public static double CGVectorLength(CGVector v) {
		return Math.sqrt(v.dx * v.dx + v.dy * v.dy);
	}

	public static void CGVectorMultiply(CGVector v, double factor) {
		v.dx *= factor;
		v.dy *= factor;
	}

	/**
	 * A zero vector stays zero.
	 */
	public static void CGVectorNormalize(CGVector v) {
		final double length = CGVectorLength(v);
		if (length > 0.0) {
			CGVectorMultiply(v, 1.0 / length);
		}
	}

	public static void CGVectorWithLength(CGVector v, double length) {
		// Normalizing first turns (3, 4) with length 10 into (6, 8). A zero vector stays zero
		// whatever length is asked for.
		CGVectorNormalize(v);
		CGVectorMultiply(v, length);
	}

	public static CGPoint CGPointFromPointAndVector(CGPoint p, CGVector v) {
		return CGPointFromPointAndVector(p.x, p.y, v);
	}

	public static CGPoint CGPointFromPointAndVector(float x, float y, CGVector v) {
		return CGPoint.Make(x + v.dx, y + v.dy);
	}

	public static CGPoint CGPointFromPointSubVector(CGPoint p, CGVector v) {
		return CGPoint.Make(p.x - v.dx, p.y - v.dy);
	}

	public static float xFromXAndVector(float x, CGVector v) {
		return (float) (x + v.dx);
	}

	public static float yFromYAndVector(float y, CGVector v) {
		return (float) (y + v.dy);
	}

	public static float xFromXSubVector(float x, CGVector v) {
		return (float) (x - v.dx);
	}

	public static float yFromYSubVector(float y, CGVector v) {
		return (float) (y - v.dy);
	}

	public static CGPoint CGPointCenter(CGPoint a, CGPoint b) {
		return CGPointCenter(new CGPoint(), a, b);
	}

	public static CGPoint CGPointCenter(CGPoint out, CGPoint a, CGPoint b) {
		// Both sums are worked out before set is called, so out may be a or b itself.
		out.set((a.x + b.x) / 2f, (a.y + b.y) / 2f);
		return out;
	}

	public static boolean CGPointEqualToPoint(CGPoint a, CGPoint b) {
		// Compares the floats exactly, with no tolerance.
		return a.x == b.x && a.y == b.y;
	}

	public static boolean CGPointEqualToPoint(CGPoint a, float x, float y) {
		return a.x == x && a.y == y;
	}

	public static double DistanceBetweenPoints(CGPoint a, CGPoint b) {
		return DistanceBetweenPoints(a.x, a.y, b.x, b.y);
	}

	public static double DistanceBetweenPoints(float x1, float y1, float x2, float y2) {
		final double dx = x2 - x1;
		final double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static double DistanceBetweenPointAndLine(CGPoint p, CGPoint a, CGPoint b) {
		return DistanceBetweenPointAndLine(p.x, p.y, a, b);
	}

	/**
	 * The distance from (x, y) to the infinite line through a and b, or to a when a equals b.
	 */
	public static double DistanceBetweenPointAndLine(float x, float y, CGPoint a, CGPoint b) {
		final double dx = b.x - a.x;
		final double dy = b.y - a.y;
		final double length = Math.sqrt(dx * dx + dy * dy);
		if (length == 0.0) {
			return DistanceBetweenPoints(x, y, a.x, a.y);
		}
		// The cross product of the line's direction and a→(x, y), divided by the line's length.
		// With a (0, 0), b (4, 0) and the point (1, 3), this gives |4·3 − 0·1| / 4 = 3.
		return Math.abs(dx * (y - a.y) - dy * (x - a.x)) / length;
	}

	public static String StringFromCGPoint(CGPoint p) {
		// Writes the same "{x, y}" form that JsonUtils.CGPointFromString reads back.
		return "{" + p.x + ", " + p.y + "}";
	}
}
