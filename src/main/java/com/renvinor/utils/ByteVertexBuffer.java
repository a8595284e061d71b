package com.renvinor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Growable list of bytes (four a vertex, e.g. RGBA colours) that hands out slices of itself as a
 * direct buffer for GL.
 */
public class ByteVertexBuffer {
	private byte[] data = new byte[64];
	private int size;
	private ByteBuffer buffer;

	public void add(byte b0, byte b1, byte b2, byte b3) {
		// Doubling always suffices: size stays a multiple of four and the length starts at 64, so
		// growth is needed only when size equals the length.
		if (size + 4 > data.length) {
			byte[] newData = new byte[data.length * 2];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}
		data[size++] = b0;
		data[size++] = b1;
		data[size++] = b2;
		data[size++] = b3;
	}

	public void clear() {
		// Keeps the array, so later adds overwrite the old bytes.
		size = 0;
	}

	/**
	 * Copies count bytes from offset into a direct native-order buffer, positioned at 0. The
	 * buffer is reused by the next call.
	 */
	public ByteBuffer build(int offset, int count) {
		// Reallocates only to grow, and to at least 64 bytes, so a smaller count reuses the larger
		// buffer.
		if (buffer == null || buffer.capacity() < count) {
			buffer = ByteBuffer.allocateDirect(Math.max(count, 64)).order(ByteOrder.nativeOrder());
		}
		buffer.clear();
		// Keep offset + count within the bytes added. The array past size holds stale bytes from
		// before clear.
		buffer.put(data, offset, count);
		buffer.flip();
		return buffer;
	}
}
