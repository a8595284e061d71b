package com.renvinor.utils;

/**
 * 4x4 matrix helpers for double[] and float[] matrices, column-major as in android.opengl.Matrix
 * (element (row, col) at index col * 4 + row). Results must not share an array with an operand
 * unless said otherwise.
 */
public class Matrix {
	private Matrix() {
	}

	public static void floatToDoubleM(double[] dst, int dstOffset, float[] src, int srcOffset) {
		for (int i = 0; i < 16; i++) {
			dst[dstOffset + i] = src[srcOffset + i];
		}
	}

	public static void doubleToFloatM(float[] dst, int dstOffset, double[] src, int srcOffset) {
		for (int i = 0; i < 16; i++) {
			dst[dstOffset + i] = (float) src[srcOffset + i];
		}
	}

	public static void copyM(double[] dst, int dstOffset, double[] src, int srcOffset) {
		System.arraycopy(src, srcOffset, dst, dstOffset, 16);
	}

	/**
	 * result = lhs * rhs.
	 */
	public static void multiplyMM(double[] result, int resultOffset, double[] lhs, int lhsOffset, double[] rhs, int rhsOffset) {
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 4; r++) {
				double s = 0;
				for (int k = 0; k < 4; k++) {
					// Element (r, c) is the sum over k of lhs(r, k) * rhs(k, c). Results are
					// written while the operands are still being read, hence no aliasing.
					s += lhs[lhsOffset + k * 4 + r] * rhs[rhsOffset + c * 4 + k];
				}
				result[resultOffset + c * 4 + r] = s;
			}
		}
	}

	public static void multiplyMM(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 4; r++) {
				float s = 0;
				for (int k = 0; k < 4; k++) {
					s += lhs[lhsOffset + k * 4 + r] * rhs[rhsOffset + c * 4 + k];
				}
				result[resultOffset + c * 4 + r] = s;
			}
		}
	}

	/**
	 * resultVec = lhsMat * rhsVec, for 4-element vectors.
	 */
	public static void multiplyMV(double[] resultVec, int resultOffset, double[] lhsMat, int lhsOffset, double[] rhsVec, int rhsOffset) {
		for (int r = 0; r < 4; r++) {
			double s = 0;
			for (int k = 0; k < 4; k++) {
				// Row r of the matrix is dotted with the vector. Element (r, k) sits at k * 4 + r.
				s += lhsMat[lhsOffset + k * 4 + r] * rhsVec[rhsOffset + k];
			}
			resultVec[resultOffset + r] = s;
		}
	}

	public static void multiplyMV(float[] resultVec, int resultOffset, float[] lhsMat, int lhsOffset, float[] rhsVec, int rhsOffset) {
		for (int r = 0; r < 4; r++) {
			float s = 0;
			for (int k = 0; k < 4; k++) {
				s += lhsMat[lhsOffset + k * 4 + r] * rhsVec[rhsOffset + k];
			}
			resultVec[resultOffset + r] = s;
		}
	}

	private static void setIdentity(double[] m) {
		for (int i = 0; i < 16; i++) {
			// Indices 0, 5, 10 and 15 form the diagonal.
			m[i] = i % 5 == 0 ? 1 : 0;
		}
	}

	/**
	 * Sets m to a scaling matrix.
	 */
	public static void setScaleM(double[] m, double x, double y, double z) {
		setIdentity(m);
		m[0] = x;
		m[5] = y;
		m[10] = z;
	}

	/**
	 * Sets m to a translation matrix.
	 */
	public static void setTranslateM(double[] m, double x, double y, double z) {
		setIdentity(m);
		// Translation goes in column 3, at indices 12 to 14.
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	/**
	 * Sets m to a rotation of angleDeg degrees around the axis (x, y, z), which need not be unit
	 * length, turning clockwise when looking down the axis: the inverse of glRotatef's turn, so
	 * the text placer's negated angles match the boxes that TextRenderer draws with glRotatef.
	 */
	public static void setRotationM(double[] m, double x, double y, double z, double angleDeg) {
		// The axis must be non-zero. A zero axis divides 0 by 0 and fills the matrix with NaN.
		double len = Math.sqrt(x * x + y * y + z * z);
		x /= len;
		y /= len;
		z /= len;
		// Example: 90 degrees about (0, 0, 1) gives s = -1 and c = 0, so m[1] = -1 and x maps to
		// -y, a clockwise turn.
		double a = Math.toRadians(-angleDeg);
		double s = Math.sin(a), c = Math.cos(a), nc = 1 - c;
		setIdentity(m);
		m[0] = x * x * nc + c;
		m[1] = y * x * nc + z * s;
		m[2] = z * x * nc - y * s;
		m[4] = x * y * nc - z * s;
		m[5] = y * y * nc + c;
		m[6] = z * y * nc + x * s;
		m[8] = x * z * nc + y * s;
		m[9] = y * z * nc - x * s;
		m[10] = z * z * nc + c;
	}

	/**
	 * result = ms[0] * ms[1] * ... * ms[n-1]; result may be one of the operands.
	 */
	public static void concatenateM(double[] result, int resultOffset, double[]... ms) {
		// Working in private arrays lets result alias an operand. At least one matrix is required,
		// and a single one is simply copied.
		double[] acc = new double[16];
		copyM(acc, 0, ms[0], 0);
		double[] tmp = new double[16];
		for (int i = 1; i < ms.length; i++) {
			// The two buffers are swapped rather than reallocated, because multiplyMM needs its
			// result apart from its operands.
			multiplyMM(tmp, 0, acc, 0, ms[i], 0);
			double[] t = acc;
			acc = tmp;
			tmp = t;
		}
		copyM(result, resultOffset, acc, 0);
	}

	/**
	 * Sets m to a viewing transform, as android.opengl.Matrix.setLookAtM does in float.
	 */
	public static void setLookAtM(double[] m, double eyeX, double eyeY, double eyeZ, double centerX, double centerY,
			double centerZ, double upX, double upY, double upZ) {
		double fx = centerX - eyeX, fy = centerY - eyeY, fz = centerZ - eyeZ;
		// Eye and center must differ, and up must not be parallel to the view direction. Otherwise
		// a length of zero here or at rls yields infinities and NaN.
		double rlf = 1 / Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;
		// s = f x up, normalised
		double sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
		double rls = 1 / Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx *= rls;
		sy *= rls;
		sz *= rls;
		// u = s x f
		double ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;
		// The rows of the rotation are s, u and -f. In column-major order, row 0 is m[0], m[4],
		// m[8].
		m[0] = sx;
		m[1] = ux;
		m[2] = -fx;
		m[3] = 0;
		m[4] = sy;
		m[5] = uy;
		m[6] = -fy;
		m[7] = 0;
		m[8] = sz;
		m[9] = uz;
		m[10] = -fz;
		m[11] = 0;
		// Translation by -eye, multiplied on the right
		for (int i = 0; i < 3; i++) {
			// Column 3 becomes the rotation applied to -eye, i.e. R * T(-eye).
			m[12 + i] = -(m[i] * eyeX + m[4 + i] * eyeY + m[8 + i] * eyeZ);
		}
		m[15] = 1;
	}

	/**
	 * Fills m with a perspective frustum matrix, as android.opengl.Matrix.frustumM does.
	 */
	public static void frustumReinitializeM(float[] m, double left, double right, double bottom, double top, double near, double far) {
		// rd is negative when near < far, which gives m[10] and m[14] their usual signs.
		double rw = 1 / (right - left), rh = 1 / (top - bottom), rd = 1 / (near - far);
		for (int i = 0; i < 16; i++) {
			m[i] = 0;
		}
		m[0] = (float) (2 * near * rw);
		m[5] = (float) (2 * near * rh);
		m[8] = (float) ((right + left) * rw);
		m[9] = (float) ((top + bottom) * rh);
		m[10] = (float) ((far + near) * rd);
		// The -1 copies -z into w for the perspective divide.
		m[11] = -1;
		m[14] = (float) (2 * far * near * rd);
	}

	/**
	 * Inverts m into inv by cofactors; returns false (inv unchanged) when m is singular.
	 */
	public static boolean invertM(double[] inv, int invOffset, double[] m, int mOffset) {
		// m is copied and inv is written only at the end, so inv may be the same array as m.
		double[] a = new double[16];
		System.arraycopy(m, mOffset, a, 0, 16);
		double[] r = new double[16];
		r[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
		r[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
		r[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
		r[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
		r[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
		r[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
		r[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
		r[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
		r[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
		r[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
		r[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
		r[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
		r[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
		r[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
		r[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
		r[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
		// The determinant is m's first column dotted with the adjugate's first row; r holds the
		// adjugate.
		double det = a[0] * r[0] + a[1] * r[4] + a[2] * r[8] + a[3] * r[12];
		// Only an exactly zero determinant counts as singular.
		if (det == 0) {
			return false;
		}
		for (int i = 0; i < 16; i++) {
			inv[invOffset + i] = r[i] / det;
		}
		return true;
	}
}
