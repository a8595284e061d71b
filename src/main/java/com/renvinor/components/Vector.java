package com.renvinor.components;

/**
 * Immutable 3D vector in double precision. The 2D operations ignore z and give z = 0.
 */
public class Vector {
	public final double x;
	public final double y;
	public final double z;

	public Vector(double x, double y) {
		this(x, y, 0);
	}

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Copies v's coordinates now; later changes to v do not reach this vector.
	 */
	public Vector(MutableVector v) {
		this(v.x, v.y, v.z);
	}

	public double getLength2D() {
		return Math.sqrt(x * x + y * y);
	}

	public double getLength3D() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * z of both vectors is ignored.
	 */
	public double getDistanceFromPoint2D(Vector p) {
		double dx = p.x - x, dy = p.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * This minus v.
	 */
	public Vector getSubtracted2D(Vector v) {
		return new Vector(x - v.x, y - v.y);
	}

	/**
	 * The point at t along the way from this to p: 0 gives this, 1 gives p.
	 */
	public Vector getPointBetween2D(Vector p, float t) {
		// t outside 0..1 extrapolates along the same line. Example: t 0.5 from (0, 0) to (4, 2)
		// gives (2, 1).
		return new Vector(x + (p.x - x) * t, y + (p.y - y) * t);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Vector other = (Vector) o;
		// As in MapPos: -0.0 equals 0.0, and NaN equals nothing.
		return x == other.x && y == other.y && z == other.z;
	}

	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, which equals takes for the same coordinate.
		long h = Double.doubleToLongBits(x + 0.0) * 31 + Double.doubleToLongBits(y + 0.0) * 17 + Double.doubleToLongBits(z + 0.0);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "Vector [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
