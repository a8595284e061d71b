/*
 * Turns NML model data into a map element that can be moved, scaled and rotated. Both constructors
 * build a GLModel from the package data and wrap each package texture with an id from the shared
 * negative counter, keyed by the texture's package id. The position, scale and rotation setters
 * store a new value only when it differs, then call updateInternalState. calculateInternalState
 * reads the layer's projection and packs the GLModel, the texture map, the projected position, a
 * transform with its translation cleared and an approximate envelope into an
 * NMLModelInternalState. When proxyMap is present, its proxies receive each zoom passed to
 * setActiveStyle.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Vector;
import com.renvinor.nmlpackage.GLMesh;
import com.renvinor.nmlpackage.GLModel;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Matrix;

import java.util.HashMap;
import java.util.Map;

/**
 * 3D object class using NML models.
 * Model is positioned according to a single map coordinate and can be scaled and rotated.
 * It may carry a map of proxy elements that follow its active style.
 */
public class NMLModel extends VectorElement {
  /**
   * Ids count down from -1, so generated ids are always negative; ids passed into the second
   * constructor are kept as given.
   */
  private static long nextId = -1;
  /**
   * Only x and y are projected in calculateInternalState; z is copied into the internal position
   * unchanged.
   */
  private MapPos mapPos;
  /**
   * The defaults give an identity local transform: axis +z, angle 0 (so the rotation step is
   * skipped) and unit scale.
   */
  private Vector rotationAxis = new Vector(0, 0, 1);
  private float rotationAngle = 0;
  private Vector scale = new Vector(1, 1, 1);
  private final long id;
  /**
   * The first constructor uses an empty array; the second stores the caller's array as given.
   */
  private final long[] parentIds;

  /**
   * The first constructor sets this to null, which is why setActiveStyle checks for null before
   * iterating.
   */
  private final Map<Integer, Proxy> proxyMap;
  /**
   * Every internal state receives this same map instance, so entries added or replaced later by
   * setTexture show up in states that were built earlier.
   */
  private final Map<String, Texture> textureMap;
  
  private final GLModel glModel;

  /**
   * Constructor
   * @param mapPos model location
   * @param label label of the model
   * @param styleSet styles of the model
   * @param modelData model data
   * @param userData user data
   */
  public NMLModel(MapPos mapPos, Label label, final StyleSet<ModelStyle> styleSet, final NMLPackage.Model modelData, Object userData) {
    super(label, styleSet, userData);
    
    id = generateId();
    parentIds = new long[] { };
    
    this.mapPos = new MapPos(mapPos);
    proxyMap = null;
    textureMap = new HashMap<String, Texture>();
    glModel = new GLModel(modelData);

    // Textures draw ids from the same counter right after the model. For example, with the counter
    // at -1 the model gets -1 and two textures get -2 and -3.
    for (int i = 0; i < modelData.getTexturesCount(); i++) {
      NMLPackage.Texture modelTex = modelData.getTextures(i);
      Texture texture = new Texture(generateId(), modelTex);
      textureMap.put(modelTex.getId(), texture);
    }
  }
  
  public NMLModel(MapPos mapPos, Label label, final StyleSet<ModelStyle> styleSet, final NMLPackage.Model modelData, Map<Integer, Proxy> proxyMap, long id, long[] parentIds, Object userData) {
    super(label, styleSet, userData);
    
    this.id = id;
    this.parentIds = parentIds;

    this.mapPos = new MapPos(mapPos);
    this.proxyMap = proxyMap;
    textureMap = new HashMap<String, Texture>();

    glModel = new GLModel(modelData);
    
    // The model id comes from the caller here, but texture ids are still taken from the shared
    // counter.
    for (int i = 0; i < modelData.getTexturesCount(); i++) {
      NMLPackage.Texture modelTex = modelData.getTextures(i);
      Texture texture = new Texture(generateId(), modelTex);
      textureMap.put(modelTex.getId(), texture);
    }
  }
  
  /**
   * Synchronized so that concurrent constructions never receive the same id; the post-decrement
   * returns the current value and then moves the counter down by one.
   */
  private static synchronized long generateId() {
    return nextId--;
  }
  
  public long getId() {
    return id;
  }
  
  public long[] getParentIds() {
    return parentIds;
  }
  
  @Override
  public StyleSet<ModelStyle> getStyleSet() {
    return (StyleSet<ModelStyle>) styleSet;
  }
  
  public void setStyle(ModelStyle modelStyle) {
    setStyleSet(new StyleSet<ModelStyle>(modelStyle));
  }
  
  public void setStyleSet(StyleSet<ModelStyle> modelStyleSet) {
    if (!modelStyleSet.equals(styleSet)) {
      styleSet = modelStyleSet;
      updateActiveStyle();
    }
  }

  /**
   * get model location
   * @return location
   */
  public MapPos getMapPos() {
    return mapPos;
  }

  /** 
   * Set new map location for model.
   * @param mapPos model location
   */
  public void setMapPos(MapPos mapPos) {
    // A null argument fails at the equals call. Unlike the constructors, the setter stores the
    // argument reference directly.
    if (!mapPos.equals(this.mapPos)) {
      this.mapPos = mapPos;
      updateInternalState();
    }
  }
  
  public Vector getScale() {
    return scale;
  }
  
  public void setScale(Vector scale) {
    if (!scale.equals(this.scale)) {
      this.scale = scale;
      updateInternalState();
    }
  }
  
  public Vector getRotationAxis() {
    return rotationAxis;
  }
  
  public float getRotationAngle() {
    return rotationAngle;
  }
  
  public void setRotation(Vector rotationAxis, float rotationAngle) {
    // A zero-length axis cannot be normalized, so it is rejected before any field changes.
    if (rotationAxis.getLength3D() == 0) {
      throw new IllegalArgumentException("Axis is null vector");
    }
    
    MutableVector rotationAxisNorm = new MutableVector(rotationAxis);
    rotationAxisNorm.normalize3D();
    
    Vector newRotationAxis = new Vector(rotationAxisNorm);
    // The comparison uses the normalized axis. With an unchanged angle, passing (0,0,2) normalizes
    // to the stored (0,0,1), so no update happens.
    if (!newRotationAxis.equals(this.rotationAxis) || rotationAngle != this.rotationAngle) {
      this.rotationAxis = newRotationAxis;
      this.rotationAngle = rotationAngle;
      updateInternalState();
    }
  }

  public Map<Integer, Proxy> getProxyMap() {
    return proxyMap;
  }
  
  public void setMesh(String lodName, Mesh modelMesh) {
    // Changes the GLModel that existing internal states already reference, without calling
    // updateInternalState.
    glModel.replaceMesh(lodName, modelMesh.glMesh);
  }

  public void setTexture(String textureName, Texture texture) {
    textureMap.put(textureName, texture);
  }
  
  @Override
  public void setActiveStyle(int zoom) {
    // The element's own style is updated first, then the same zoom is passed to each proxy.
    super.setActiveStyle(zoom);
    if (proxyMap != null) {
      for (Proxy proxy : proxyMap.values()) {
        proxy.setActiveStyle(zoom);
      }
    }
  }

  @Override
  public NMLModelInternalState getInternalState() {
    return (NMLModelInternalState) internalState;
  }

  @Override
  public void calculateInternalState() {
    MapPos internalMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
    MapPos newInternalPos = new MapPos(internalMapPos.x, internalMapPos.y, mapPos.z);
    
    // Local transform for the model
    double localTransform[] = new double[16];
    Matrix.setScaleM(localTransform, scale.x, scale.y, scale.z);
    
    if (rotationAngle != 0) {
      double rotationMatrix[] = new double[16];
      Matrix.setRotationM(rotationMatrix, rotationAxis.x, rotationAxis.y, rotationAxis.z, rotationAngle);
      double newLocalTransform[] = new double[16];
      // The product rotation × scale applies to vertices as scale first, then rotation.
      Matrix.multiplyMM(newLocalTransform, 0, rotationMatrix, 0, localTransform, 0);
      localTransform = newLocalTransform;
    }

    // Projection transform
    double itm[] = layer.getProjection().internalTransformationMatrix(mapPos.x, mapPos.y, mapPos.z);
    
    double transform[] = new double[16];
    // The layer's projection matrix is applied after the local scale and rotation.
    Matrix.multiplyMM(transform, 0, itm, 0, localTransform, 0);
    
    float transformf[] = new float[16];
    Matrix.doubleToFloatM(transformf, 0, transform, 0);
    // Translation is cleared; the position is kept separately in the internal state
    transformf[14] = 0;
    transformf[13] = 0;
    transformf[12] = 0;
    
    // Approximate envelope from the transformed bounding box corners
    float minf[] = glModel.getBoundsMin();
    float maxf[] = glModel.getBoundsMax();
    // The two bounding-box corners are written as homogeneous points with w = 1, so the full
    // matrix, translation included, applies to them.
    double minmax[] = new double[] { minf[0], minf[1], minf[2], 1, maxf[0], maxf[1], maxf[2], 1 };
    
    double minmaxMap[] = new double[8];
    // Only the min and max corners are transformed, using the double matrix that still has its
    // translation. Ignoring itm, a 90° z-rotation maps (-1,-2) to (2,-1) and (1,2) to (-2,1). The
    // min/max step below then gives x -2..2 and y -1..1.
    Matrix.multiplyMV(minmaxMap, 0, transform, 0, minmax, 0);
    Matrix.multiplyMV(minmaxMap, 4, transform, 0, minmax, 4);
    
    double minX = Math.min(minmaxMap[0], minmaxMap[4]);
    double minY = Math.min(minmaxMap[1], minmaxMap[5]);
    double maxX = Math.max(minmaxMap[0], minmaxMap[4]);
    double maxY = Math.max(minmaxMap[1], minmaxMap[5]);
    Envelope envelope = new Envelope(minX, maxX, minY, maxY);
    
    setInternalState(new NMLModelInternalState(glModel, textureMap, newInternalPos, transformf, envelope));
  }

  @Override
  public MapPos calculateInternalClickPos(MapPos point) {
    NMLModelInternalState internalState = getInternalState();
    // The point argument is not used; any click resolves to the model's stored internal position,
    // or null before the first calculation.
    return internalState != null ? internalState.mapPos : null;
  }

  /**
   * Model mesh in rendering format.
   */
  public static class Mesh {
    public final long id;
    public final GLMesh glMesh;
    
    public Mesh(long id, NMLPackage.Mesh modelMesh) {
      this.id = id;
      this.glMesh = new GLMesh(modelMesh);
    }
  }

  public static class Texture {
    public final long id;
    public final NMLPackage.Texture nmlTexture;
    
    public Texture(long id, NMLPackage.Texture modelTexture) {
      this.id = id;
      this.nmlTexture = modelTexture;
    }
  }

  /**
   * Internal state of an NMLModel object.
   * Stores the model in rendering format, its textures,
   * the model's map position and local transformation matrix.
   */
  public static class NMLModelInternalState extends InternalState {
    public final GLModel glModel;
    public final Map<String, Texture> textureMap;
    public final MapPos mapPos;
    public final float[] localTransform;

    public NMLModelInternalState(final GLModel glModel, final Map<String, Texture> textureMap, MapPos mapPos, float[] localTransform, Envelope envelope) {
      super(envelope);
      
      this.glModel = glModel;
      this.textureMap = textureMap; 
      this.mapPos = mapPos;
      this.localTransform = localTransform;
    }
  }
  
  /**
   * A separate vector element with its own position and ModelStyle set. Its state holds only the
   * position, and its active style follows the owning model's zoom.
   */
  public static class Proxy extends VectorElement {
    private MapPos mapPos;

    public Proxy(MapPos mapPos, Label label, StyleSet<ModelStyle> styleSet, Object userData) {
      super(label, styleSet, userData);
      this.mapPos = mapPos;
    }

    public MapPos getMapPos() {
      return mapPos;
    }

    @Override
    public ProxyInternalState getInternalState() {
      return (ProxyInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
      MapPos newInternalPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
      // As for the model, x and y are projected while z passes through unchanged. The envelope is
      // a single point at the projected x and y.
      MapPos newInternalPosProxy = new MapPos(newInternalPos.x, newInternalPos.y, mapPos.z);

      Envelope envelope = new Envelope(newInternalPos.x, newInternalPos.y);
      setInternalState(new ProxyInternalState(newInternalPosProxy, envelope));
    }

    @Override
    public MapPos calculateInternalClickPos(MapPos point) {
      ProxyInternalState internalState = getInternalState();
      return internalState != null ? internalState.mapPos : null;
    }

    public static class ProxyInternalState extends InternalState {
      public final MapPos mapPos;

      ProxyInternalState(MapPos mapPos, Envelope envelope) {
        super(envelope);

        this.mapPos = mapPos;
      }
    }
  }
}
