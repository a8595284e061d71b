package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Vector element positioned at a single map coordinate and drawn with a {@link MarkerStyle}.
 * @see MarkerStyle
 * @see MapPos
 * @see VectorElement
 */
public class Marker  extends VectorElement {

    protected MapPos mapPos;
    protected int displayOrder;
        

    /**
     * Constructor
     * @param mapPos marker location
     * @param label label of the marker
     * @param markerStyle image style
     * @param userData user data
     */
    public Marker(MapPos mapPos, Label label, MarkerStyle markerStyle, Object userData) {
        this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
    }
    
    
    public Marker(MapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPos = mapPos;
    }
    
    @Override
    public StyleSet<MarkerStyle> getStyleSet(){
        return (StyleSet<MarkerStyle>)styleSet;
    }

    public void setStyle(MarkerStyle markerStyle){
        setStyleSet(new StyleSet<MarkerStyle>(markerStyle));          
    }
        
    public void setStyleSet(StyleSet<MarkerStyle> markerStyleSet){
        // Skips the update when the new set equals the current one; a null argument throws here.
        if(!markerStyleSet.equals(styleSet)){
            styleSet = markerStyleSet;        
            updateActiveStyle();
        }
    }

    /**
     * get marker location
     * @return location
     */    
    public MapPos getMapPos() {
        return mapPos;
    }

    /** 
    * Set new map position for marker.
     * @param mapPos marker location
     */
    public void setMapPos(MapPos mapPos) {
        // Only a real change triggers recalculation; a null position throws NullPointerException.
        if (!mapPos.equals(this.mapPos)) {
            this.mapPos = mapPos;
            updateInternalState();
        }
    }
    
  /**
   * @return display order (number), 0 is default
   */
    public int getDisplayOrder() {
      return displayOrder;
    }

    /**
     * Sets the display order; changing it recalculates the internal state.
     * @param displayOrder display order (0 is default)
     */
      public void setDisplayOrder(int displayOrder) {
        // Unchanged values skip the recalculation of internal state.
        if (displayOrder != this.displayOrder) {
          this.displayOrder = displayOrder;
          updateInternalState();
        }
      }

    @Override
    public MarkerInternalState getInternalState() {
        return (MarkerInternalState)internalState;
    }

    @Override
    public void calculateInternalState() {
        // Needs the marker attached to a layer, since the projection comes from it. The z
        // coordinate is not carried into the internal position.
        MapPos internalMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
        // A marker occupies one point, so its envelope is degenerate: min and max are both the
        // projected position.
        Envelope envelope = new Envelope(internalMapPos.x, internalMapPos.y);
        setInternalState(new MarkerInternalState(internalMapPos, envelope));
    }
    
    @Override
    public MapPos calculateInternalClickPos(MapPos point) {
        MarkerInternalState internalState = getInternalState();
        // Clicks snap to the marker position regardless of the clicked point; null until the
        // internal state has been computed.
        return internalState != null ? internalState.mapPos : null;
    }
    
    public static class MarkerInternalState extends VectorElement.InternalState {
        public final MapPos mapPos;
        
        public MarkerInternalState(MapPos mapPos, Envelope envelope) {
            super(envelope);
            
            this.mapPos = mapPos;
        }
    }
}
