package com.renvinor.utils;

/**
 * Packs integers (picking ids) into RGBA colours and back.
 */
public class ColorUtils {
	private ColorUtils() {
	}

	/** Writes the low 24 bits of value as r, g, b (r highest) and an opaque alpha. */
	public static void encodeIntAsColor(int value, byte[] rgba) {
		// Only 24 bits survive, so 16777217 encodes the same as 1.
		rgba[0] = (byte) (value >> 16);
		rgba[1] = (byte) (value >> 8);
		rgba[2] = (byte) value;
		rgba[3] = (byte) 0xff;
	}

	/** Reads back the value that encodeIntAsColor wrote at offset. */
	public static int decodeColorAsInt(byte[] rgba, int offset) {
		// The 0xff masks undo Java's signed bytes. Alpha is not read.
		return (rgba[offset] & 0xff) << 16 | (rgba[offset + 1] & 0xff) << 8 | (rgba[offset + 2] & 0xff);
	}
}
