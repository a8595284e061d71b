package com.renvinor.renderers;

import com.renvinor.geometry.VectorElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the elements drawn in one picking pass to ids (from 1; 0 means nothing), which the
 * renderers encode as picking colours.
 */
public class PickingState {
	private final List<VectorElement> elements = new ArrayList<VectorElement>();

	/**
	 * Ids follow binding order from 1, so the first element bound gets 1. Binding the same element
	 * twice gives it a second id.
	 */
	public int bindElement(VectorElement element) {
		elements.add(element);
		return elements.size();
	}

	/** The element bound to id, or null for 0 and unknown ids. */
	public VectorElement getElement(int id) {
		return id > 0 && id <= elements.size() ? elements.get(id - 1) : null;
	}

	/**
	 * Ids restart at 1 after this, so an id from an earlier pass may then name another element.
	 */
	public void clear() {
		elements.clear();
	}
}
