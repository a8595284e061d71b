package com.renvinor.components;

/**
 * Class MutableVector represents 3D vector in double precision coordinates. <br>
 * This class offers mutable version of Vector. Naturally, such approach has memory consumption benefits. 
 */
public class MutableVector {
	/**
	 * x-component of the vector 
	 */
	public double x;
	/**
	 * y-component of the vector 
	 */
	public double y;
	/**
	 * z-component of the vector 
	 */
	public double z;

	/**
	 * Constructor.
	 * Creates the vector with coordinates (0,0,0)
	 */
	public MutableVector() {
		this.x = 0f;
		this.y = 0f;
		this.z = 0f;
	}

	/**
	 * Constructor
	 */
	public MutableVector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Constructor from 3 element array
	 */
	public MutableVector(double[] coords) {
		this.x = coords[0];
		this.y = coords[1];
		this.z = coords[2];
	}

	/**
	 * Constructor - creates copy of another Vector
	 */
	public MutableVector(Vector v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	/**
	 * Constructor - creates copy of another MutableVector
	 */
	public MutableVector(MutableVector v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	public void setCoords(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setCoords(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setCoords(Vector v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	public void setCoords(MutableVector v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	/**
	 * Operands are read into locals before writing, so a or b may be this same object.
	 */
	public MutableVector crossProduct(MutableVector a, MutableVector b) {
		double xd = a.y * b.z - a.z * b.y;
		double yd = a.z * b.x - a.x * b.z;
		double zd = a.x * b.y - a.y * b.x;
		this.x = xd;
		this.y = yd;
		this.z = zd;
		return this;
	}

	public MutableVector multiply(double scalar) {
		this.x *= scalar;
		this.y *= scalar;
		this.z *= scalar;
		return this;
	}

	public MutableVector add(MutableVector v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		return this;
	}
	
	public MutableVector subtract(MutableVector v) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		return this;
	}
	
	public double getLength2D() {
		return Math.sqrt(this.x * this.x + this.y * this.y);
	}

	public double getLength3D() {
		return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
	}

	/**
	 * Only x and y are scaled and z is left alone; a zero length gives NaN components. Returns the
	 * length before scaling.
	 */
	public double normalize2D() {
		double len = Math.sqrt(this.x * this.x + this.y * this.y);
		this.x /= len;
		this.y /= len;
		return len;
	}

	/**
	 * A zero vector yields NaN components, since it divides by a zero length.
	 */
	public double normalize3D() {
		double len = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
		this.x /= len;
		this.y /= len;
		this.z /= len;
		return len;
	}
	
	
	public double[] toArray() {
		return new double[]{this.x,this.y,this.z};
	}

	/**
	 * Prints content of the vector in String format
	 */
	@Override
	public String toString() {
		return "Vector [x=" + x + ", y=" + y + ", z=" + z + "]";
	}

	/**
	 * Returns hashCode for this object
	 */
	@Override
	public int hashCode() {
		// As in Vector: adding 0.0 turns -0.0 into 0.0, which equals takes for the same coordinate.
		long h = Double.doubleToLongBits(x + 0.0) * 31 + Double.doubleToLongBits(y + 0.0) * 17 + Double.doubleToLongBits(z + 0.0);
		return (int) (h ^ (h >>> 32));
	}

	/**
	 * Equals method - checks coordinate equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		final MutableVector other = (MutableVector) o;
		return this.x == other.x && this.y == other.y && this.z == other.z;
	}
}
