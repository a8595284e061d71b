package com.renvinor.nmlpackage;

import java.util.HashMap;
import java.util.Map;

/**
 * An NML model in rendering form: its bounds and its meshes by id.
 */
public class GLModel {
  private final float[] boundsMin;
  private final float[] boundsMax;
  private final Map<String, GLMesh> meshMap = new HashMap<String, GLMesh>();

  public GLModel(NMLPackage.Model model) {
    NMLPackage.Vector3 min = model.getBounds().getMin();
    NMLPackage.Vector3 max = model.getBounds().getMax();
    // Bounds are copied into arrays at construction.
    boundsMin = new float[] { min.getX(), min.getY(), min.getZ() };
    boundsMax = new float[] { max.getX(), max.getY(), max.getZ() };
    for (NMLPackage.Mesh mesh : model.getMeshesList()) {
      // A later mesh with the same id replaces an earlier one.
      meshMap.put(mesh.getId(), new GLMesh(mesh));
    }
  }

  public float[] getBoundsMin() {
    // Returns the array itself, not a copy; writing to it changes the model's bounds.
    return boundsMin;
  }

  public float[] getBoundsMax() {
    return boundsMax;
  }

  /**
   * Puts the mesh under the id, in place of the one there.
   */
  public void replaceMesh(String id, GLMesh mesh) {
    meshMap.put(id, mesh);
  }
}
