package com.renvinor.components;

/**
 * Immutable map position in double precision; z defaults to 0.
 */
public class MapPos {
	public final double x;
	public final double y;
	public final double z;

	public MapPos(double x, double y) {
		this(x, y, 0);
	}

	public MapPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public MapPos(MapPos p) {
		this(p.x, p.y, p.z);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MapPos other = (MapPos) o;
		// Exact comparison: -0.0 equals 0.0, but a NaN coordinate never equals anything, itself
		// included.
		return x == other.x && y == other.y && z == other.z;
	}

	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, which equals takes for the same coordinate.
		long h = Double.doubleToLongBits(x + 0.0) * 31 + Double.doubleToLongBits(y + 0.0) * 17 + Double.doubleToLongBits(z + 0.0);
		// Folds the 64-bit mix into an int by xoring its two halves.
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		return "MapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
