package com.renvinor.components;

/**
 * Rectangular map bounds given by their left, top, right and bottom edges.
 */
public class Bounds {
	public final double left;
	public final double top;
	public final double right;
	public final double bottom;

	/**
	 * Edges are stored as given; no order between them is enforced or checked.
	 */
	public Bounds(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
