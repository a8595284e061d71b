package com.renvinor.components;

/**
 * Immutable color from an ARGB int, also split into r, g, b and a floats in 0..1 for GL.
 */
public class Color {
	public final int colorInt;
	public final float r;
	public final float g;
	public final float b;
	public final float a;

	public Color(int argb) {
		this.colorInt = argb;
		// The unsigned shift keeps alpha at 0..255 for any int. Each channel maps 0..255 to 0..1,
		// so 0x80 gives about 0.502.
		this.a = ((argb >>> 24) & 0xff) / 255.0f;
		this.r = ((argb >> 16) & 0xff) / 255.0f;
		this.g = ((argb >> 8) & 0xff) / 255.0f;
		this.b = (argb & 0xff) / 255.0f;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only for the same ARGB int, matching hashCode.
		return o != null && getClass() == o.getClass() && ((Color) o).colorInt == colorInt;
	}

	@Override
	public int hashCode() {
		return colorInt;
	}
}
