// Stand-in for the Android port of the Java Map Projection Library (com.jhlabs.map), which is not
// served: only the point type that com.renvinor.projections.Projection uses. The math is in proj4j.
package com.jhlabs.map;

/**
 * A point of two double coordinates.
 */
public class Point2D {
	public static class Double {
		public double x, y;

		public Double() {
		}

		public Double(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
}
