/*
 * Quadtree node used for tile selection, covering an axis-aligned square of world space and
 * carrying the matching tile x, y, zoom and id through MapTile. A root spans the full world
 * square. Each child constructor takes one quadrant of its parent and halves its size and radius.
 * parent links each node upward, while the four child fields are public and never set in this
 * class.
 */
package com.renvinor.renderers;

import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;

public class MapTileQuadTreeNode extends MapTile {
	public static final int LEFT = -1;
	public static final int RIGHT = 1;
	public static final int CENTER = 0;
	public static final int TOP_LEFT = 0;
	public static final int BOTTOM_LEFT = 3;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_RIGHT = 2;

	public MapTileQuadTreeNode topLeft;
	public MapTileQuadTreeNode topRight;
	public MapTileQuadTreeNode bottomLeft;
	public MapTileQuadTreeNode bottomRight;

	public float distance;

	public final int nodeType;
	public MapTileQuadTreeNode parent;

	public final float minX;
	public final float maxX;
	public final float minY;
	public final float maxY;
	public final float centerX;
	public final float centerY;
	public final float size;
	/**
	 * Half the square's diagonal: for the root, sqrt(2) × 1000000 / 2 ≈ 707107, so a circle of
	 * this radius around the center encloses the node.
	 */
	public final float radius;

	// Root node; the root spans 1000000 units, shifted horizontally by origoX root widths
	public MapTileQuadTreeNode(int origoX) {
		super(0, 0, 0, 0);

		this.parent = null;
		// nodeType -1 marks the root.
		this.nodeType = -1;
		this.centerX = origoX * 500000.0f * 2;
		this.centerY = 0;
		this.minX = centerX - 500000.0f;
		this.maxX = centerX + 500000.0f;
		this.minY = centerY - 500000.0f;
		this.maxY = centerY + 500000.0f;
		this.size = maxX - minX;
		this.radius = (float) (Math.sqrt(2 * size * size) / 2);
	}

	public MapTileQuadTreeNode(MapTileQuadTreeNode parent, int nodeType) {
		super(childX(parent.x, nodeType), childY(parent.y, nodeType),
				parent.zoom + 1, 1L + (parent.id * 4L + nodeType));

		this.parent = parent;
		this.nodeType = nodeType;
		this.size = parent.size / 2;
		this.radius = parent.radius / 2;

		switch (nodeType) {
		case TOP_LEFT:
			minX = parent.minX;
			// Top quadrants lie at larger world y, but childY adds 1 for bottom quadrants, so tile
			// y grows opposite to world y.
			minY = parent.centerY;
			maxX = parent.centerX;
			maxY = parent.maxY;
			break;
		case TOP_RIGHT:
			minX = parent.centerX;
			minY = parent.centerY;
			maxX = parent.maxX;
			maxY = parent.maxY;
			break;
		case BOTTOM_RIGHT:
			minX = parent.centerX;
			minY = parent.minY;
			maxX = parent.maxX;
			maxY = parent.centerY;
			break;
		case BOTTOM_LEFT:
		default:
			minX = parent.minX;
			minY = parent.minY;
			maxX = parent.centerX;
			maxY = parent.centerY;
			break;
		}

		centerX = minX + size * 0.5f;
		centerY = minY + size * 0.5f;
	}

	public int getChildFromPoint(final MapPos point) {
		// Points lying exactly on a center line go to the right or top child.
		if (point.x >= centerX) {
			return point.y < centerY ? BOTTOM_RIGHT : TOP_RIGHT;
		} else {
			return point.y < centerY ? BOTTOM_LEFT : TOP_LEFT;
		}
	}

	protected static int childX(final int px, final int quadNo) {
		return px * 2 + (quadNo == TOP_RIGHT || quadNo == BOTTOM_RIGHT ? 1 : 0);
	}

	protected static int childY(final int py, final int quadNo) {
		return py * 2 + (quadNo == BOTTOM_LEFT || quadNo == BOTTOM_RIGHT ? 1 : 0);
	}

}
