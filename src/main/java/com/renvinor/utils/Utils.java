package com.renvinor.utils;

/**
 * Small numeric helpers.
 */
public class Utils {
	private Utils() {
	}

	/**
	 * Clamps value to min..max.
	 */
	public static float toRange(float value, float min, float max) {
		// When min > max, the result is max.
		return Math.min(Math.max(value, min), max);
	}

	public static double toRange(double value, double min, double max) {
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Smallest power of two that is at least n (1 for n <= 1).
	 */
	public static int upperPow2(int n) {
		int p = 1;
		// For example, 100 gives 128 and 128 gives 128.
		while (p < n) {
			p <<= 1;
		}
		return p;
	}
}
