/*
 * Holds an x, y, z position that callers overwrite in place; add and subtract shift it by a
 * vector's components and return the same object, so calls can chain.
 */
package com.renvinor.components;

/**
 * Mutable version of MapPos, reused in loops to avoid allocations.
 */
public class MutableMapPos {
	public double x;
	public double y;
	public double z;

	public MutableMapPos() {
	}

	/**
	 * Leaves z as it was.
	 */
	public void setCoords(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setCoords(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setCoords(MapPos p) {
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
	}

	public MutableMapPos add(MutableVector v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		return this;
	}

	public MutableMapPos subtract(MutableVector v) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		return this;
	}
}
