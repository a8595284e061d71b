package com.renvinor.utils;

/**
 * The six clip planes of a camera in world coordinates, taken from projection * modelview.
 */
public class Frustum {
	// Planes as (a, b, c, d) with a*x + b*y + c*z + d >= 0 inside, (a, b, c) of unit length
	private final double[][] planes = new double[6][4];

	/**
	 * Both are 16-element column-major matrices as GL uses, the projection in floats and the
	 * modelview in doubles.
	 */
	public Frustum(float[] projection, double[] modelview) {
		double[] proj = new double[16];
		Matrix.floatToDoubleM(proj, 0, projection, 0);
		double[] m = new double[16];
		// The order matters: projection * modelview maps world to clip coordinates, so the planes
		// come out in world coordinates.
		Matrix.multiplyMM(m, 0, proj, 0, modelview, 0);
		// Column-major: row i is m[i], m[4 + i], m[8 + i], m[12 + i]. Planes are
		// row3 + row0, row3 - row0 (left, right), then rows 1 (bottom, top) and 2 (near, far).
		for (int p = 0; p < 6; p++) {
			// p = 0..5 gives rows 0, 0, 1, 1, 2, 2 with signs +, -, so the planes are left, right,
			// bottom, top, near, far.
			int row = p / 2;
			double sign = (p & 1) == 0 ? 1 : -1;
			double[] plane = planes[p];
			for (int j = 0; j < 4; j++) {
				// m[j * 4 + row] is the element at row, column j, and m[j * 4 + 3] is from row 3.
				plane[j] = m[j * 4 + 3] + sign * m[j * 4 + row];
			}
			// Normalising makes distance return world units, the units radius and margin are
			// compared against.
			double len = Math.sqrt(plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2]);
			for (int j = 0; j < 4; j++) {
				plane[j] /= len;
			}
		}
	}

	/** Returns true unless the sphere lies fully outside one of the planes. */
	public boolean sphereIntersects(double x, double y, double z, double radius) {
		for (double[] plane : planes) {
			// This test is conservative: a sphere outside near a corner, but not fully outside any
			// single plane, still counts as intersecting.
			if (distance(plane, x, y, z) < -radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clips the segment p0-p1 (x, y, z each) in place to the frustum widened by margin on every
	 * side. Returns false when no part of it is inside.
	 */
	public boolean clipLine(double[] p0, double[] p1, double margin) {
		// Each plane tests the ends as already clipped by the planes before it.
		for (double[] plane : planes) {
			// Adding margin moves each plane outward by margin world units.
			double d0 = distance(plane, p0[0], p0[1], p0[2]) + margin;
			double d1 = distance(plane, p1[0], p1[1], p1[2]) + margin;
			// Both ends outside the same plane means no part of the segment lies inside.
			if (d0 < 0 && d1 < 0) {
				return false;
			}
			// Move the outside end to where the segment crosses the plane
			if (d0 < 0) {
				// t is where the distance reaches zero. With d0 = -2 and d1 = 6, t = 0.25.
				lerp(p0, p1, d0 / (d0 - d1));
			} else if (d1 < 0) {
				lerp(p1, p0, d1 / (d1 - d0));
			}
		}
		return true;
	}

	private static double distance(double[] plane, double x, double y, double z) {
		return plane[0] * x + plane[1] * y + plane[2] * z + plane[3];
	}

	// Moves p towards q by the fraction t.
	private static void lerp(double[] p, double[] q, double t) {
		for (int i = 0; i < 3; i++) {
			// Writes into the caller's array, so the clipped ends replace the input.
			p[i] += (q[i] - p[i]) * t;
		}
	}
}
