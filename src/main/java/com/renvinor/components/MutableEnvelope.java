/*
 * Axis-aligned rectangle with public, mutable min and max fields. The add methods widen it to
 * include a point or another box. The no-argument form starts inverted, so the first add sets all
 * four edges. The containment and intersection tests include the edges.
 */
package com.renvinor.components;

public class MutableEnvelope {
	public double minX;
	public double minY;
	public double maxX;
	public double maxY;

	/**
	 * In the empty state getWidth and getHeight overflow to -Infinity, because -MAX_VALUE minus
	 * MAX_VALUE is below the double range.
	 */
	public MutableEnvelope() {
		this.minX = Double.MAX_VALUE;
		this.minY = Double.MAX_VALUE;
		this.maxX = -Double.MAX_VALUE;
		this.maxY = -Double.MAX_VALUE;
	}

	public MutableEnvelope(Envelope e) {
		this.minX = e.minX;
		this.minY = e.minY;
		this.maxX = e.maxX;
		this.maxY = e.maxY;
	}

	public MutableEnvelope(MutableEnvelope e) {
		this.minX = e.minX;
		this.minY = e.minY;
		this.maxX = e.maxX;
		this.maxY = e.maxY;
	}

	public MutableEnvelope(double x, double y) {
		this.minX = x;
		this.minY = y;
		this.maxX = x;
		this.maxY = y;
	}

	/**
	 * The arguments come as both x values and then both y values, which differs from the field
	 * order. No check is made that x1 ≤ x2 or that y1 ≤ y2.
	 */
	public MutableEnvelope(double x1, double x2, double y1, double y2) {
		this.minX = x1;
		this.maxX = x2;
		this.minY = y1;
		this.maxY = y2;
	}

	public void add(double x, double y) {
		this.minX = Math.min(this.minX, x);
		this.minY = Math.min(this.minY, y);
		this.maxX = Math.max(this.maxX, x);
		this.maxY = Math.max(this.maxY, y);
	}

	public void add(MapPos p) {
		this.minX = Math.min(this.minX, p.x);
		this.minY = Math.min(this.minY, p.y);
		this.maxX = Math.max(this.maxX, p.x);
		this.maxY = Math.max(this.maxY, p.y);
	}

	public void add(Envelope e) {
		this.minX = Math.min(this.minX, e.minX);
		this.minY = Math.min(this.minY, e.minY);
		this.maxX = Math.max(this.maxX, e.maxX);
		this.maxY = Math.max(this.maxY, e.maxY);
	}

	public void add(MutableEnvelope e) {
		this.minX = Math.min(this.minX, e.minX);
		this.minY = Math.min(this.minY, e.minY);
		this.maxX = Math.max(this.maxX, e.maxX);
		this.maxY = Math.max(this.maxY, e.maxY);
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getWidth() {
		return maxX - minX;
	}

	public double getHeight() {
		return maxY - minY;
	}

	/**
	 * Equal envelopes contain each other, because the comparisons include the edges.
	 */
	public boolean contains(MutableEnvelope other) {
		return this.minX <= other.minX && this.minY <= other.minY && this.maxX >= other.maxX && this.maxY >= other.maxY;
	}

	/**
	 * This is the reverse of contains: it is true when this envelope lies inside the other.
	 */
	public boolean covers(MutableEnvelope other) {
		return other.contains(this);
	}

	public boolean intersects(MutableEnvelope other) {
		// Boxes that only touch count as intersecting. For example, x ranges [0,1] and [1,2] pass
		// the test.
		return !(other.maxX < this.minX || other.minX > this.maxX || other.maxY < this.minY || other.minY > this.maxY);
	}

	@Override
	public String toString() {
		return "Envelope [minX=" + minX + ", minY=" + minY + ", maxX=" + maxX + ", maxY=" + maxY + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Because of the getClass check, an instance of a subclass never equals a plain
		// MutableEnvelope.
		if (getClass() != o.getClass()) {
			return false;
		}
		MutableEnvelope other = (MutableEnvelope) o;
		return this.minX == other.minX && this.minY == other.minY && this.maxX == other.maxX && this.maxY == other.maxY;
	}
}
