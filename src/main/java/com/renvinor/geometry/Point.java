package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Geometry positioned at a single map coordinate and drawn with a {@link PointStyle}.
 * @see PointStyle
 * @see MapPos
 * @see VectorElement
 */
public class Point extends Geometry {

    private MapPos mapPos;
        

    /**
     * Constructor
     * @param mapPos point location
     * @param label label of the point
     * @param style style of the point
     * @param userData user data
     */
    public Point(MapPos mapPos, Label label, PointStyle style, Object userData) {
        // Wraps the single style so both constructors share one path.
        this(mapPos, label, new StyleSet<PointStyle>(style), userData);
    }
    
    public Point(MapPos mapPos, Label label, StyleSet<PointStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        // Stored without copying; the caller's MapPos instance is kept.
        this.mapPos = mapPos;
    }
    
    @Override
    public StyleSet<PointStyle> getStyleSet() {
        return (StyleSet<PointStyle>) styleSet;
    }

    public void setStyle(PointStyle style){
        setStyleSet(new StyleSet<PointStyle>(style));          
    }
        
    public void setStyleSet(StyleSet<PointStyle> styleSet){
        // Replaces the set only when it differs; a null argument throws NullPointerException.
        if(!styleSet.equals(this.styleSet)){
            this.styleSet = styleSet;        
            updateActiveStyle();
        }
    }

    /**
     * get point location
     * @return location
     */    
    public MapPos getMapPos() {
        return mapPos;
    }

    /** 
    * Set new map position for point.
     * @param mapPos point location
     */
    public void setMapPos(MapPos mapPos) {
        // A null position throws here; equal positions skip recalculation.
        if (!mapPos.equals(this.mapPos)) {
            this.mapPos = mapPos;
            updateInternalState();
        }
    }
    
    @Override
    public PointInternalState getInternalState() {
        return (PointInternalState)internalState;
    }

    @Override
    public void calculateInternalState() {
        // Needs the point attached to a layer for its projection; z is dropped by toInternal.
        MapPos internalMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
        // The envelope is a single point at the projected coordinates.
        Envelope envelope = new Envelope(internalMapPos.x, internalMapPos.y);
        setInternalState(new PointInternalState(internalMapPos, envelope));
    }
    
    @Override
    public MapPos calculateInternalClickPos(MapPos point) {
        PointInternalState internalState = getInternalState();
        // Builds a new MapPos from the stored x and y each call. It is null before the state
        // exists.
        return internalState != null ? new MapPos(internalState.mapPosX, internalState.mapPosY) : null;
    }
    
    @Override
    public String toString() {
      return "Point [mapPos=" + mapPos + "]";
    }
    
    /**
     * Stores plain x and y doubles rather than a MapPos, so z is not kept.
     */
    public static class PointInternalState extends InternalState {
        public final double mapPosX;
        public final double mapPosY;
        
        public PointInternalState(MapPos mapPos, Envelope envelope) {
            super(envelope);
            
            this.mapPosX = mapPos.x;
            this.mapPosY = mapPos.y;
        }
    }
}
