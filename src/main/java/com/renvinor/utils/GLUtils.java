package com.renvinor.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1 helpers: mipmapped textures, the unit quad and the vertex batch limit.
 */
public class GLUtils {
	// Unit quad centred at the origin, as a triangle strip
	private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer().put(new float[] { -0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0 });

	private static int maxVertexBufferSize;

	private GLUtils() {
	}

	/**
	 * Creates a texture from the bitmap with all mipmap levels down to 1x1 and trilinear
	 * filtering. Returns its id; the texture is left bound. The bitmap itself is not recycled.
	 */
	public static int buildMipmaps(GL10 gl, Bitmap bitmap) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Uploads take ARGB_8888 pixels, which lie in memory as RGBA bytes
		Bitmap level = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		// Sized for level 0, the largest; every later level is smaller and fits in the same
		// buffer.
		ByteBuffer pixels = ByteBuffer.allocateDirect(level.getRowBytes() * level.getHeight()).order(ByteOrder.nativeOrder());
		for (int i = 0; ; i++) {
			int w = level.getWidth();
			int h = level.getHeight();
			// clear() resets position and limit so the copy starts at byte 0. The position(0)
			// after the copy lets glTexImage2D read from the start.
			pixels.clear();
			level.copyPixelsToBuffer(pixels);
			pixels.position(0);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, i, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
			// The loop ends only after the 1x1 level is uploaded. Stopping earlier would leave the
			// mipmap chain short of what the mipmapped min filter samples.
			if (w == 1 && h == 1) {
				break;
			}
			// Math.max(1, ...) keeps the shorter side of a non-square bitmap at 1 while the other
			// side halves, e.g. 8x2, 4x1, 2x1, 1x1.
			Bitmap next = Bitmap.createScaledBitmap(level, Math.max(1, w / 2), Math.max(1, h / 2), true);
			// Only copies made here are recycled; the caller's bitmap never is.
			if (level != bitmap) {
				level.recycle();
			}
			level = next;
		}
		if (level != bitmap) {
			level.recycle();
		}
		return ids[0];
	}

	public static void deleteTexture(GL10 gl, int id) {
		if (id != 0) {
			gl.glDeleteTextures(1, new int[] { id }, 0);
		}
	}

	/** Draws the quad from -0.5 to 0.5 on x and y at z 0; the caller sets texture coordinates. */
	public static void drawQuad(GL10 gl) {
		// put() left the position at the end of the 12 floats, and glVertexPointer reads from the
		// current position, so it must be rewound before each draw.
		QUAD.position(0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, QUAD);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Largest number of vertices to draw in one call: the GL limit (65535 when it gives none),
	 * rounded down to whole triangles. Queried once.
	 */
	public static int getMaxVertexBufferSize(GL10 gl) {
		// Zero means not queried yet. A stored result is always at least 3, so it is never
		// mistaken for this.
		if (maxVertexBufferSize == 0) {
			int[] value = new int[1];
			gl.glGetIntegerv(GL10.GL_MAX_ELEMENTS_VERTICES, value, 0);
			// A value below 3 cannot hold even one triangle, and a failed query leaves 0 in the
			// array.
			int size = value[0] < 3 ? 65535 : value[0];
			// For example, 4096 becomes 4095. 65535 stays as it is, being 21845 * 3.
			maxVertexBufferSize = size - size % 3;
		}
		return maxVertexBufferSize;
	}
}
