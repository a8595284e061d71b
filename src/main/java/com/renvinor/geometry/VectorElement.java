/*
 * Base for map elements attached to at most one vector layer, with their render data in a
 * replaceable InternalState. attachToLayer stores the layer and has the subclass compute that
 * state; setInternalState swaps states while keeping zoom and active style. Setters report changes
 * to the layer or reapply the style and request a redraw, and do neither while detached.
 */
package com.renvinor.geometry;

import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.vectorlayers.VectorLayer;

public abstract class VectorElement {
  public static class InternalState {
    public final Envelope envelope;
    public int zoom;
    public Style activeStyle;

    public InternalState(Envelope envelope) {
      this.envelope = envelope;
    }
  }

  public Object userData;

  protected VectorLayer<?> layer;
  protected boolean visible;
  protected Label label;
  protected StyleSet<?> styleSet;
  protected volatile InternalState internalState;

  public VectorElement(Label label, StyleSet<?> styleSet, Object userData) {
    this.visible = true;
    this.label = label;
    this.styleSet = styleSet;

    this.userData = userData;
  }

  public VectorLayer<?> getLayer() {
    return layer;
  }

  public Label getLabel() {
    return label;
  }

  public void setLabel(Label label) {
    if (label != this.label) {
      this.label = label;
      updateInternalState();
    }
  }

  public StyleSet<?> getStyleSet() {
    return styleSet;
  }
  
  public boolean isVisible() {
    return visible;
  }
  
  public void setVisible(boolean visible) {
    if (visible != this.visible) {
      this.visible = visible;
      updateActiveStyle();
    }
  }

  public void attachToLayer(VectorLayer<?> layer) {
    // The same layer is a no-op; another layer needs detachFromLayer first, or this throws
    // UnsupportedOperationException.
    if (layer == this.layer) {
      return;
    }
    else if (this.layer != null) {
      throw new UnsupportedOperationException();
    }

    // Set before calculateInternalState, since implementations such as Text read its projection.
    this.layer = layer;

    calculateInternalState();
  }

  public void detachFromLayer() {
    if (internalState != null) {
      // Only the style is cleared; the internal state is kept.
      internalState.activeStyle = null;
    }
    layer = null;
  }

  public synchronized void setActiveStyle(int zoom) {
    if (internalState == null) {
      return;
    }

    internalState.zoom = zoom;
    internalState.activeStyle = visible ? styleSet.getZoomStyle(zoom) : null;
  }

  public InternalState getInternalState() {
    return internalState;
  }

  protected void setInternalState(InternalState internalState) {
    // The replacement inherits zoom and style so it renders without waiting for the next
    // setActiveStyle.
    if (this.internalState != null) {
      internalState.zoom = this.internalState.zoom;
      internalState.activeStyle = this.internalState.activeStyle;
    }

    this.internalState = internalState;
  }
  
  protected void updateInternalState() {
    if (layer != null) {
      layer.elementUpdated(this);
    }
  }

  protected synchronized void updateActiveStyle() {
    if (layer != null) {
      // Reuses the last zoom, so internalState must already exist once a layer is set.
      setActiveStyle(internalState.zoom);

      Components components = layer.getComponents();
      if (components != null) {
        components.mapRenderers.getMapRenderer().requestRenderView();
      }
    }
  }

  public abstract void calculateInternalState();
  public abstract MapPos calculateInternalClickPos(MapPos internalClickPos);
}
