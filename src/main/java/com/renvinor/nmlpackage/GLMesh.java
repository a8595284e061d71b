package com.renvinor.nmlpackage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * An NML mesh in rendering form: its positions (xyz) and texture coordinates (uv) in direct
 * native-order buffers, as GL takes them.
 */
public class GLMesh {
  public final FloatBuffer vertexBuffer;
  public final FloatBuffer texCoordBuffer;
  public final int vertexCount;

  public GLMesh(NMLPackage.Mesh mesh) {
    vertexBuffer = toBuffer(mesh.getPositionsList());
    texCoordBuffer = toBuffer(mesh.getTexCoordsList());
    // Three floats per position, so 30 floats make 10 vertices. A count not divisible by 3 is
    // rounded down.
    vertexCount = mesh.getPositionsCount() / 3;
  }

  private static FloatBuffer toBuffer(List<Float> values) {
    // GL reads from a direct buffer in native byte order, four bytes per float.
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    for (float value : values) {
      buffer.put(value);
    }
    // Rewinds so GL reads from the start.
    buffer.position(0);
    return buffer;
  }
}
