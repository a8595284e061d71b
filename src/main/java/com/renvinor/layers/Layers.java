/*
 * Keeps an ordered list of overlay layers plus an optional base layer, giving each the shared
 * Components while it is in use and clearing them once it is neither base nor listed. Changes and
 * cache reads share one ReentrantLock, which callers may also hold across calls via setReadLock.
 * The lists of all, raster and vector layers are dropped on every change and rebuilt lazily with
 * the base layer first, and the renderer is told of each change.
 */
package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Layers {
  private final ReentrantLock readLock = new ReentrantLock();
  private final List<Layer> layers = new LinkedList<Layer>();
  private Layer baseLayer;
  private volatile List<Layer> allLayers;
  private volatile List<RasterLayer> rasterLayers;
  private volatile List<VectorLayer<VectorElement>> vectorLayers;
  private final Components components;

  private static final Projection DEFAULT_BASE_PROJECTION = new EPSG3857();

  public Layers(Components components) {
    this.components = components;
  }

  public List<Layer> getLayers() {
    // A view of the live list, read without the lock, so it shows later changes.
    return Collections.unmodifiableList(layers);
  }

  public void setLayers(List<Layer> layers) {
    for (Layer layer : layers) {
      layer.setComponents(components);
    }

    List<Layer> oldLayers;
    readLock.lock();
    try {
      oldLayers = new ArrayList<Layer>(this.layers);
      this.layers.clear();
      this.layers.addAll(layers);
      invalidateCaches();
    } finally {
      readLock.unlock();
    }
    for (Layer layer : oldLayers) {
      // contains checks the new list, so only dropped non-base layers lose their Components: old
      // [A, B] and new [B, C] detaches A alone.
      if (baseLayer != layer && !layers.contains(layer)) {
        layer.setComponents(null);
      }
    }
    for (Layer layer : layers) {
      components.mapRenderers.getMapRenderer().layerChanged(layer);
    }
  }

  public void addLayer(Layer layer) {
    layer.setComponents(components);

    readLock.lock();
    try {
      layers.add(layer);
      invalidateCaches();
    } finally {
      readLock.unlock();
    }

    components.mapRenderers.getMapRenderer().layerChanged(layer);
  }

  public void removeLayer(Layer layer) {
    boolean detach;
    readLock.lock();
    try {
      // Removes one occurrence; a layer still listed again or used as base keeps its Components.
      layers.remove(layer);
      invalidateCaches();
      detach = baseLayer != layer && !layers.contains(layer);
    } finally {
      readLock.unlock();
    }
    if (detach) {
      layer.setComponents(null);
    }

    components.mapRenderers.getMapRenderer().requestRenderView();
  }

  public Layer getBaseLayer() {
    return baseLayer;
  }

  public void setBaseLayer(Layer baseLayer) {
    if (baseLayer != null) {
      baseLayer.setComponents(components);
    }

    Layer oldBaseLayer;
    boolean detach;
    readLock.lock();
    try {
      oldBaseLayer = this.baseLayer;
      this.baseLayer = baseLayer;
      invalidateCaches();
      // The old base is detached only if it is truly replaced and not also listed; null clears the
      // base layer.
      detach = oldBaseLayer != null && baseLayer != oldBaseLayer && !layers.contains(oldBaseLayer);
    } finally {
      readLock.unlock();
    }

    if (detach) {
      oldBaseLayer.setComponents(null);
    }
    components.mapRenderers.getMapRenderer().layerChanged(baseLayer);
  }

  private void invalidateCaches() {
    allLayers = null;
    rasterLayers = null;
    vectorLayers = null;
  }

  /**
   * Runs with the lock held and publishes fresh unmodifiable lists, so a list handed out earlier
   * never changes; a layer that is both raster and vector goes into both, and the capacity leaves
   * room for the base layer.
   */
  private void rebuildCaches() {
    // Build caches
    List<Layer> allLayers = new ArrayList<Layer>(layers.size() + 1);
    List<RasterLayer> rasterLayers = new ArrayList<RasterLayer>(layers.size() + 1);
    List<VectorLayer<VectorElement>> vectorLayers = new ArrayList<VectorLayer<VectorElement>>(layers.size() + 1);

    if (baseLayer != null) {
      allLayers.add(baseLayer);
      if (baseLayer instanceof RasterLayer) {
        rasterLayers.add((RasterLayer) baseLayer);
      }
      if (baseLayer instanceof VectorLayer<?>) {
        vectorLayers.add((VectorLayer<VectorElement>) baseLayer);
      }
    }
    for (Layer layer : layers) {
      allLayers.add(layer);
      if (layer instanceof RasterLayer) {
        rasterLayers.add((RasterLayer) layer);
      }
      if (layer instanceof VectorLayer<?>) {
        vectorLayers.add((VectorLayer<VectorElement>) layer);
      }
    }

    this.allLayers = Collections.unmodifiableList(allLayers);
    this.rasterLayers = Collections.unmodifiableList(rasterLayers);
    this.vectorLayers = Collections.unmodifiableList(vectorLayers);
  }

  public void setReadLock(boolean enabled) {
    // Holds the lock across several calls; being reentrant, the other methods still work on the
    // same thread. Each true needs a matching false, and releasing an unheld lock throws
    // IllegalMonitorStateException.
    if (enabled) {
      readLock.lock();
    }
    else {
      readLock.unlock();
    }
  }

  public Projection getBaseProjection() {
    // Used when no base layer is set.
    Projection projection = DEFAULT_BASE_PROJECTION;
    readLock.lock();
    try {
      if (baseLayer != null) {
        projection = baseLayer.getProjection();
      }
    } finally {
      readLock.unlock();
    }
    return projection;
  }

  public List<Layer> getAllLayers() {
    readLock.lock();
    try {
      // Rebuilt on the first read after a change.
      if (allLayers == null) {
        rebuildCaches();
      }
      return allLayers;
    } finally {
      readLock.unlock();
    }
  }

  public List<RasterLayer> getRasterLayers() {
    readLock.lock();
    try {
      if (rasterLayers == null) {
        rebuildCaches();
      }
      return rasterLayers;
    } finally {
      readLock.unlock();
    }
  }

  public List<VectorLayer<VectorElement>> getVectorLayers() {
    readLock.lock();
    try {
      if (vectorLayers == null) {
        rebuildCaches();
      }
      return vectorLayers;
    } finally {
      readLock.unlock();
    }
  }

  public void onStartMapping() {
    readLock.lock();
    try {
      // Rebuilt unconditionally, then every vector layer, base included, is notified while the
      // lock keeps the set fixed.
      rebuildCaches();
      for (VectorLayer<VectorElement> vectorLayer : vectorLayers) {
        vectorLayer.onStartMapping();
      }
    } finally {
      readLock.unlock();
    }
  }

  public void onStopMapping() {
    readLock.lock();
    try {
      rebuildCaches();
      for (VectorLayer<VectorElement> vectorLayer : vectorLayers) {
        vectorLayer.onStopMapping();
      }
    } finally {
      readLock.unlock();
    }
  }
}
