package com.renvinor.vectorlayers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of vector elements. The cull thread picks the elements in view with an active style at
 * the current zoom and publishes them for the renderers.
 */
public class VectorLayer<T extends VectorElement> extends Layer {
  /** The view that one cull pass works with. */
  public static class CullState {
    public final Envelope envelope;
    public final CameraState camera;
    public final int zoom;

    public CullState(Envelope envelope, CameraState camera) {
      this.envelope = envelope;
      this.camera = camera;
      // The zoom is truncated towards zero, e.g. 12.7 gives style zoom 12.
      this.zoom = (int) camera.zoom;
    }
  }

  /** Guarded by itself: the UI thread adds while the cull thread reads. */
  protected final List<T> elements = new ArrayList<T>();
  /** Replaced whole on each cull, null before the first. */
  protected volatile List<T> visibleElements;

  public VectorLayer(Projection projection) {
    super(projection);
  }

  /** Adding an element that is already in this layer does nothing. */
  public void add(T element) {
    // Re-adding is a no-op, with neither a second list entry nor a re-cull.
    if (element.getLayer() == this) {
      return;
    }
    // Attaching first throws for an element of another layer before it enters the list.
    element.attachToLayer(this);
    synchronized (elements) {
      elements.add(element);
    }
    // The re-cull is requested outside the lock, so the renderer is never called while elements is
    // held.
    cullAgain();
  }

  public void remove(T element) {
    boolean removed;
    synchronized (elements) {
      // Removing an element that is not in the list does nothing: no detach and no re-cull.
      removed = elements.remove(element);
    }
    if (removed) {
      element.detachFromLayer();
      cullAgain();
    }
  }

  /** A copy of the layer's elements. */
  public List<T> getAll() {
    synchronized (elements) {
      // The snapshot lets a cull pass iterate without holding the lock while the UI thread adds.
      return new ArrayList<T>(elements);
    }
  }

  /** The elements of the last cull, or null before the first. */
  public List<T> getVisibleElements() {
    return visibleElements;
  }

  /** Called by an element of this layer whose geometry changed. */
  public void elementUpdated(VectorElement element) {
    element.calculateInternalState();
    cullAgain();
  }

  /**
   * Activates each element's style at the cull zoom and keeps the styled elements whose envelope
   * meets the cull envelope.
   */
  public void calculateVisibleElements(CullState cullState) {
    List<T> visible = new ArrayList<T>();
    // An element added during a pass appears in the next one, which its add() requests.
    for (T element : getAll()) {
      element.setActiveStyle(cullState.zoom);
      VectorElement.InternalState state = element.getInternalState();
      // Elements with no internal state or no style at this zoom are never visible.
      if (state != null && state.activeStyle != null && state.envelope.intersects(cullState.envelope)) {
        visible.add(element);
      }
    }
    // Each pass builds a new list, so a reader holding the previous one sees it unchanged.
    visibleElements = visible;
    // components is read once so that a detach between the check and the call cannot leave it
    // null.
    Components components = this.components;
    if (components != null) {
      components.mapRenderers.getMapRenderer().layerVisibleElementsChanged(this);
    }
  }

  public void onStartMapping() {
  }

  public void onStopMapping() {
  }

  /** Asks the renderer to cull this layer again, while attached. */
  protected void cullAgain() {
    Components components = this.components;
    if (components != null) {
      components.mapRenderers.getMapRenderer().layerChanged(this);
    }
  }
}
