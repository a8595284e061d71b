package com.renvinor.components;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap to be used as a texture, with its texture coordinates and its size in internal units.
 * wrapS and wrapT: 0 clamps to the edge, anything else repeats. Equality is identity, as the
 * texture caches key on the object.
 */
public class TextureInfo {
	public final Bitmap bitmap;
	public final float[] texCoords;
	public final FloatBuffer texCoordBuf;
	public final float width;
	public final float height;
	public final int wrapS;
	public final int wrapT;

	public TextureInfo(Bitmap bitmap, float[] texCoords, float width, float height) {
		this(bitmap, texCoords, width, height, 0, 0);
	}

	public TextureInfo(Bitmap bitmap, float[] texCoords, float width, float height, int wrapS, int wrapT) {
		this.bitmap = bitmap;
		// The array is kept as passed, not copied. The buffer is filled once, so later changes to
		// the array reach texCoords but not texCoordBuf.
		this.texCoords = texCoords;
		// GL reads from a direct buffer in native byte order, four bytes per float.
		FloatBuffer buf = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buf.put(texCoords);
		// Rewinds so GL reads from the first coordinate.
		buf.position(0);
		this.texCoordBuf = buf;
		this.width = width;
		this.height = height;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}
}
