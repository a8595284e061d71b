package com.renvinor.utils;

import com.renvinor.components.MapPos;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 2D geometry helpers on MapPos arrays (z is ignored).
 */
public class GeomUtils {
	private GeomUtils() {
	}

	/**
	 * Tests two convex polygons for overlap with the separating axis theorem; polygons that only
	 * touch count as intersecting.
	 */
	public static boolean polygonsIntersect(MapPos[] a, MapPos[] b) {
		// A separating axis can be the normal of an edge of either polygon, so both edge sets are
		// tried.
		return !hasSeparatingEdge(a, a, b) && !hasSeparatingEdge(b, a, b);
	}

	// True when the normal of some edge of poly separates the projections of a and b.
	private static boolean hasSeparatingEdge(MapPos[] poly, MapPos[] a, MapPos[] b) {
		for (int i = 0; i < poly.length; i++) {
			MapPos p0 = poly[i];
			MapPos p1 = poly[(i + 1) % poly.length];
			// The edge normal is left unnormalised, because only projections onto the same axis
			// are compared. Edge direction and winding do not matter either.
			double nx = p0.y - p1.y;
			double ny = p1.x - p0.x;
			double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE;
			for (MapPos p : a) {
				double d = p.x * nx + p.y * ny;
				minA = Math.min(minA, d);
				maxA = Math.max(maxA, d);
			}
			double minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
			for (MapPos p : b) {
				double d = p.x * nx + p.y * ny;
				minB = Math.min(minB, d);
				maxB = Math.max(maxB, d);
			}
			// The comparison is strict, so projections that share an end point do not separate.
			if (maxA < minB || maxB < minA) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Convex hull by the monotone chain algorithm, counter-clockwise, without collinear points.
	 * Fewer than three points are returned as they are.
	 */
	public static MapPos[] calculateConvexHull(MapPos[] points) {
		int n = points.length;
		if (n < 3) {
			// The result is a copy even here, so the caller never gets back its own array.
			return points.clone();
		}
		MapPos[] sorted = points.clone();
		Arrays.sort(sorted, new Comparator<MapPos>() {
			@Override
			public int compare(MapPos p, MapPos q) {
				return p.x != q.x ? Double.compare(p.x, q.x) : Double.compare(p.y, q.y);
			}
		});
		MapPos[] hull = new MapPos[2 * n];
		int k = 0;
		// Lower chain left to right, then upper chain right to left
		for (int i = 0; i < n; i++) {
			// Because the test is <= 0, collinear points and clockwise turns are popped, which
			// keeps collinear points off the hull.
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted[i]) <= 0) {
				k--;
			}
			hull[k++] = sorted[i];
		}
		// i starts at n - 2 because the last sorted point already ends the lower chain. t = k + 1
		// keeps the upper pass from popping points of the lower chain.
		for (int i = n - 2, t = k + 1; i >= 0; i--) {
			while (k >= t && cross(hull[k - 2], hull[k - 1], sorted[i]) <= 0) {
				k--;
			}
			hull[k++] = sorted[i];
		}
		// The last point repeats the first
		return Arrays.copyOf(hull, k - 1);
	}

	// Positive when o, a, b turn counter-clockwise.
	private static double cross(MapPos o, MapPos a, MapPos b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}
}
