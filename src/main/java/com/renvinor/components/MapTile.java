package com.renvinor.components;

/**
 * A map tile: its x and y at its zoom level, and its quadtree id.
 */
public class MapTile {
	public final int x;
	public final int y;
	public final int zoom;
	public final long id;

	/**
	 * id is stored as given; nothing ties it to x, y and zoom here.
	 */
	public MapTile(int x, int y, int zoom, long id) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.id = id;
	}
}
