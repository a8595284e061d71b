package com.renvinor.utils;

/**
 * Library-wide constants.
 */
public class Const {
	private Const() {
	}

	/**
	 * Multiplied by a layer id to give that layer's tile ids their own range: quadtree ids to zoom
	 * 24 stay below 2^49.
	 */
	public static final long TILE_ID_OFFSET = 1L << 50;

	/** Vertical field of view in degrees. */
	public static final float FOV_Y = 45;
	/**
	 * Uses half of FOV_Y, the angle from the view axis to the top edge. tan 22.5° ≈ 0.414.
	 */
	public static final float HALF_FOV_TAN_Y = (float) Math.tan(Math.toRadians(FOV_Y / 2));
	/**
	 * cos 22.5° ≈ 0.924.
	 */
	public static final float HALF_FOV_COS_Y = (float) Math.cos(Math.toRadians(FOV_Y / 2));
}
