/*
 * A cubic Bezier over four SPTimedPoints for one stroke segment. update lets one instance be
 * reused, point evaluates the curve one coordinate at a time, and length adds up the chords
 * between samples taken with point.
 */
package com.sydanor.pdf.handwriting;

/**
 * A cubic Bezier segment of a stroke: start point, two control points, end point.
 */
public class SPBezier {
	/**
	 * Eleven samples at t = 0, 0.1, ..., 1 give ten chords. More steps bring length closer to the
	 * true arc length at more cost.
	 */
	private static final int LENGTH_STEPS = 10;
	public SPTimedPoint startPoint;
	public SPTimedPoint control1;
	public SPTimedPoint control2;
	public SPTimedPoint endPoint;

	public SPBezier(SPTimedPoint startPoint, SPTimedPoint control1,
			SPTimedPoint control2, SPTimedPoint endPoint) {
		update(startPoint, control1, control2, endPoint);
	}

	/**
	 * Reuses this segment for new points (the points are kept by reference).
	 */
	public SPBezier update(SPTimedPoint startPoint, SPTimedPoint control1,
			SPTimedPoint control2, SPTimedPoint endPoint) {
		this.startPoint = startPoint;
		this.control1 = control1;
		this.control2 = control2;
		this.endPoint = endPoint;
		return this;
	}

	/**
	 * Approximate arc length: the sum of the chords between points sampled along the curve.
	 */
	public float length() {
		float length = 0;
		double px = 0;
		double py = 0;
		for (int i = 0; i <= LENGTH_STEPS; i++) {
			float t = (float) i / LENGTH_STEPS;
			// Example: a straight segment from (0,0) to (30,0) with controls at (10,0) and (20,0)
			// samples x = 0, 3, ..., 30, and length returns 30.
			double cx = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
			double cy = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
			if (i > 0) {
				double dx = cx - px;
				double dy = cy - py;
				length += Math.sqrt(dx * dx + dy * dy);
			}
			px = cx;
			py = cy;
		}
		return length;
	}

	/**
	 * One coordinate of the curve at t (0..1) from the start, control and end coordinates.
	 */
	public double point(float t, float start, float c1, float c2, float end) {
		// At t = 0 this gives start and at t = 1 it gives end; the control points pull the curve
		// but in general are not on it.
		double u = 1.0 - t;
		return start * u * u * u
				+ 3.0 * c1 * u * u * t
				+ 3.0 * c2 * u * t * t
				+ end * t * t * t;
	}
}
