package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.projections.Projection;

/**
 * Base of map layers. Layers attaches a layer to the map's Components; while attached, changes
 * reach the renderer.
 */
public abstract class Layer {
  protected final Projection projection;
  /**
   * Read without a lock; volatile makes a new value visible to other threads.
   */
  protected volatile Components components;
  protected volatile boolean visible = true;

  public Layer(Projection projection) {
    this.projection = projection;
  }

  public Projection getProjection() {
    return projection;
  }

  /** Attaches the layer to components, or detaches it with null. */
  public void setComponents(Components components) {
    // Only stores it; the renderer hears nothing of the change.
    this.components = components;
  }

  public Components getComponents() {
    return components;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    // Setting the same value again notifies no one.
    if (visible != this.visible) {
      this.visible = visible;
      // Reads the field once into a local. A detach between the null check and the call then
      // cannot lead to a null dereference.
      Components components = this.components;
      if (components != null) {
        components.mapRenderers.getMapRenderer().layerChanged(this);
      }
    }
  }
}
