package com.renvinor.geometry;

import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Base class for vector elements that are built from map points.
 * @see Point
 */
public abstract class Geometry extends VectorElement {

    /**
     * Holds no coordinates itself; subclasses such as Point keep their own position and compute
     * the internal state.
     */
    public Geometry(Label label, StyleSet<?> styleSet, Object userData) {
        super(label, styleSet, userData);
    }

}
