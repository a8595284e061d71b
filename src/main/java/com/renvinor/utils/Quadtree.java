package com.renvinor.utils;

import com.renvinor.components.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * Quadtree of items keyed by envelopes. The square root starts at the first envelope and doubles
 * towards later ones that fall outside it. Nodes split into quadrants while their side is at
 * least minSize; an item that straddles the quadrants stays in the node.
 */
public class Quadtree<T> {
	private static class Item<T> {
		final Envelope envelope;
		final T value;

		Item(Envelope envelope, T value) {
			this.envelope = envelope;
			this.value = value;
		}
	}

	private static class Node<T> {
		final double minX, minY, side;
		final List<Item<T>> items = new ArrayList<Item<T>>();
		// Index bit 0 is the right half, bit 1 the top half; created on demand
		Node<T>[] children;

		Node(double minX, double minY, double side) {
			this.minX = minX;
			this.minY = minY;
			this.side = side;
		}
	}

	private final double minSize;
	private Node<T> root;

	public Quadtree(double minSize) {
		this.minSize = minSize;
	}

	public void insert(Envelope envelope, T value) {
		if (root == null) {
			// The side is at least minSize, so a point envelope with zero extent still gets a node
			// of usable size.
			root = new Node<T>(envelope.minX, envelope.minY,
					Math.max(minSize, Math.max(envelope.maxX - envelope.minX, envelope.maxY - envelope.minY)));
		}
		// Grow the root until it covers the envelope; the old root becomes one quadrant
		while (envelope.minX < root.minX || envelope.minY < root.minY
				|| envelope.maxX > root.minX + root.side || envelope.maxY > root.minY + root.side) {
			// The root grows towards the side the envelope sticks out on. When it grows left or
			// down, the old root becomes the right or top quadrant, which sets bits 0 and 1.
			boolean left = envelope.minX < root.minX;
			boolean down = envelope.minY < root.minY;
			Node<T> newRoot = new Node<T>(left ? root.minX - root.side : root.minX,
					down ? root.minY - root.side : root.minY, root.side * 2);
			newRoot.children = newChildren();
			newRoot.children[(left ? 1 : 0) | (down ? 2 : 0)] = root;
			root = newRoot;
		}
		Node<T> node = root;
		// Nodes of side >= minSize still split, so leaves can be half of minSize. With minSize 1
		// and a root of side 4, items sit in nodes of side 4, 2, 1 or 0.5.
		while (node.side >= minSize) {
			double half = node.side * 0.5;
			double midX = node.minX + half;
			double midY = node.minY + half;
			int index;
			// <= and >= let an envelope that touches the midline stay in one half. Only a true
			// straddle stops the descent.
			if (envelope.maxX <= midX) {
				index = 0;
			} else if (envelope.minX >= midX) {
				index = 1;
			} else {
				break;
			}
			if (envelope.maxY <= midY) {
				// bottom half
			} else if (envelope.minY >= midY) {
				index |= 2;
			} else {
				break;
			}
			if (node.children == null) {
				node.children = newChildren();
			}
			if (node.children[index] == null) {
				node.children[index] = new Node<T>((index & 1) != 0 ? midX : node.minX, (index & 2) != 0 ? midY : node.minY, half);
			}
			node = node.children[index];
		}
		node.items.add(new Item<T>(envelope, value));
	}

	/** Returns the items whose envelope intersects the given one (touching counts). */
	public List<T> query(Envelope envelope) {
		List<T> result = new ArrayList<T>();
		if (root != null) {
			query(root, envelope, result);
		}
		return result;
	}

	public void clear() {
		// The next insert builds a fresh root from its own envelope.
		root = null;
	}

	private void query(Node<T> node, Envelope envelope, List<T> result) {
		// Every item lies inside its node's square, so a square that misses the envelope can be
		// skipped whole. Touching is not a miss.
		if (envelope.maxX < node.minX || envelope.minX > node.minX + node.side
				|| envelope.maxY < node.minY || envelope.minY > node.minY + node.side) {
			return;
		}
		for (Item<T> item : node.items) {
			if (item.envelope.intersects(envelope)) {
				result.add(item.value);
			}
		}
		if (node.children != null) {
			for (Node<T> child : node.children) {
				if (child != null) {
					query(child, envelope, result);
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> Node<T>[] newChildren() {
		return (Node<T>[]) new Node[4];
	}
}
