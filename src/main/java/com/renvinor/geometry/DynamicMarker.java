package com.renvinor.geometry;

import com.renvinor.components.MapPos;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Marker subtype that behaves like {@link Marker}; layers may treat it as a dynamic element.
 */
public class DynamicMarker extends Marker {

	/**
	 * Constructor
	 * @param mapPos map position of the marker
	 * @param label label of the marker
	 * @param style style of the marker
	 * @param userData user data associated with the marker
	 */
    public DynamicMarker(MapPos mapPos, Label label, MarkerStyle style, Object userData) {
        // Wraps the single style in a StyleSet so both constructors share the one initialisation
        // path below.
        this(mapPos, label, new StyleSet<MarkerStyle>(style), userData);
    }

    /**
     * Constructor
     * @param mapPos map position of the marker
     * @param label label of the marker
     * @param styleSet styles of the marker
     * @param userData user data associated with the marker
     */
    public DynamicMarker(MapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object userData) {
        // Adds no state of its own; all position, style and internal-state handling comes from
        // Marker.
        super(mapPos, label, styleSet, userData);
    }
    
}
