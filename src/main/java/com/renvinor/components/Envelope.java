package com.renvinor.components;

/**
 * Immutable axis-aligned 2D bounding box.
 */
public class Envelope {
	public final double minX;
	public final double minY;
	public final double maxX;
	public final double maxY;

	/**
	 * Envelope of a single point.
	 */
	public Envelope(double x, double y) {
		// A zero-size box. It still intersects any box that touches the point.
		this(x, x, y, y);
	}

	/**
	 * Note the argument order: x bounds first, then y bounds.
	 */
	public Envelope(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	/**
	 * Bounding box of the points.
	 */
	public Envelope(MapPos[] points) {
		// With no points the starting extremes stay, so the box is inverted (minX
		// Double.MAX_VALUE, maxX its negative) and intersects nothing.
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (MapPos p : points) {
			x0 = Math.min(x0, p.x);
			y0 = Math.min(y0, p.y);
			x1 = Math.max(x1, p.x);
			y1 = Math.max(y1, p.y);
		}
		this.minX = x0;
		this.minY = y0;
		this.maxX = x1;
		this.maxY = y1;
	}

	/**
	 * Touching edges count as intersecting.
	 */
	public boolean intersects(Envelope other) {
		return !(other.maxX < minX || other.minX > maxX || other.maxY < minY || other.minY > maxY);
	}
}
