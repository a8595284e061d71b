package com.renvinor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Growable list of floats that hands out slices of itself as a direct buffer for GL.
 */
public class FloatVertexBuffer {
	private float[] data = new float[64];
	private int size;
	private FloatBuffer buffer;

	public void add(float x, float y) {
		reserve(2);
		data[size++] = x;
		data[size++] = y;
	}

	public void add(float x, float y, float z) {
		reserve(3);
		data[size++] = x;
		data[size++] = y;
		data[size++] = z;
	}

	/** Number of floats added. */
	public int size() {
		return size;
	}

	public void clear() {
		// Keeps the array, so later adds overwrite the old floats.
		size = 0;
	}

	/**
	 * Copies count floats from offset into a direct native-order buffer, positioned at 0. The
	 * buffer is reused by the next call.
	 */
	public FloatBuffer build(int offset, int count) {
		if (buffer == null || buffer.capacity() < count) {
			// Capacity is in floats at four bytes each, so the minimum of 64 floats takes 256
			// bytes.
			buffer = ByteBuffer.allocateDirect(Math.max(count, 64) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		buffer.clear();
		// Offset and count are in floats, not vertices. Three-float vertices 2 to 4 are offset 6,
		// count 9.
		buffer.put(data, offset, count);
		buffer.flip();
		return buffer;
	}

	private void reserve(int n) {
		if (size + n > data.length) {
			// Grows to at least size + n, so the adds that follow need no further check.
			float[] newData = new float[Math.max(data.length * 2, size + n)];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}
	}
}
