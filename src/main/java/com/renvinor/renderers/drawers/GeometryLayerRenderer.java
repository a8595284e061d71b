/*
 * Draws a vector layer's points, lines and polygons with OpenGL ES 1.x fixed-function calls, and
 * draws the same shapes again in flat colors for picking. update groups the layer's visible
 * geometries into one RenderBatch per active style. draw and drawPicking then rebuild each batch's
 * camera-relative vertex buffers on every frame and submit them in chunks no larger than the GL
 * vertex limit. A polygon style also draws its outline line style, and a line style its endpoint
 * point style, so one batch can fill several buffers. The private iterators walk a batch's
 * geometry list and hand reused or existing objects to the vertex builders. update has to run
 * before draw, since the map starts with no batches and draw renders only what update has grouped.
 */
package com.renvinor.renderers.drawers;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.geometry.Geometry;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Line.EdgeInfo;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;
import com.renvinor.style.LineStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.GeometryLayer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GeometryLayerRenderer implements PickableRenderer {
    private final GeometryLayer layer;
    private final TextureInfoCache textureCache;
    /**
     * Holds one batch per distinct Style, keyed through the style's equals and hashCode. An entry
     * survives from one update to the next as long as its style still has visible geometry, so its
     * buffers are reused.
     */
    private Map<Style, RenderBatch> batches = new HashMap<Style, GeometryLayerRenderer.RenderBatch>();
    /**
     * Scratch space for the four bytes that encode one geometry's picking id. It is overwritten
     * for each geometry.
     */
    private byte[] colorBytes = new byte[4];
    /**
     * Scratch endpoints passed to frustum.clipLine. addLineVertices reads them back after the call
     * as the clipped start and end of the edge.
     */
    private double[] clipStart = new double[3];
    private double[] clipEnd = new double[3];

    public GeometryLayerRenderer(GeometryLayer layer, TextureInfoCache cache) {
        this.layer = layer;
        this.textureCache = cache;
    }

    @Override
    public void update(GL10 gl) {
        // A hidden layer is handled like one with nothing visible. A null list from the layer is
        // likewise replaced by an empty one.
        List<Geometry> visibleElements = layer.isVisible() ? layer.getVisibleElements() : null;
        if (visibleElements == null) {
            visibleElements = new ArrayList<Geometry>();
        }

        // Destroy all collected geometry if no new geometry is visible
        if (visibleElements.isEmpty() && !batches.isEmpty()) {
            // Dropping the batches also drops their vertex buffers, so the next visible frame
            // starts with new RenderBatch objects.
            batches.clear();
        }

        // Start with empty geometry lists
        for (RenderBatch batch : batches.values()) {
            // The lists are emptied but the batches are kept, so a style that is still visible
            // keeps its batch and buffers.
            batch.geometries.clear();
        }

        // Collect all visible geometry
        for (Geometry geometry : visibleElements) {
            // Find the style and ignore non-visible geometries
            Style activeStyle = geometry.getInternalState().activeStyle;
            if (activeStyle == null) {
                continue;
            }

            // Add geometry to list by style
            RenderBatch batch = batches.get(activeStyle);
            if (batch == null) {
                batch = new RenderBatch();
                batches.put(activeStyle, batch);
            }
            batch.geometries.add(geometry);
        }

        // Remove all empty geometry lists
        for (Iterator<Map.Entry<Style, RenderBatch>> it = batches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Style, RenderBatch> entry = it.next();
            if (entry.getValue().geometries.isEmpty()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the entry set. After this loop, every batch holds at least one geometry.
                it.remove();
            }
        }
    }

    @Override
    public void release(GL10 gl) {
        // Only the batch map is cleared here; textures obtained from textureCache are not touched.
        batches.clear();
    }

    @Override
    public void draw(GL10 gl, CameraState cameraState) {
        // The limit is counted in vertices. Batches larger than the limit are drawn in several
        // glDrawArrays calls.
        int maxVerts = GLUtils.getMaxVertexBufferSize(gl);
        // Vertices are rebuilt from scratch for every batch on every draw, because they are
        // positioned relative to the current camera and scaled by its zoom.
        for (Map.Entry<Style, RenderBatch> entry : batches.entrySet()) {
            Style style = entry.getKey();
            RenderBatch batch = entry.getValue();
            // The style's class decides which buffers are filled. A PointStyle fills point buffers
            // only. A LineStyle fills line buffers, plus point buffers at the line endpoints when
            // it has a pointStyle. A PolygonStyle fills polygon buffers plus any outline line and
            // point buffers.
            if (style instanceof PointStyle) {
                PointStyle pointStyle = (PointStyle) style;
                addPointVertices(batch, new PointIterator(batch.geometries), pointStyle, cameraState);
            } else if (style instanceof LineStyle) {
                LineStyle lineStyle = (LineStyle) style;
                addLineVertices(batch, new LineEdgeIterator(batch.geometries), lineStyle, cameraState);
                PointStyle pointStyle = lineStyle.pointStyle;
                if (pointStyle != null) {
                    addPointVertices(batch, new LineEndpointIterator(batch.geometries), pointStyle, cameraState);
                }
            } else if (style instanceof PolygonStyle) {
                PolygonStyle polygonStyle = (PolygonStyle) style;
                addPolygonVertices(batch, new PolygonIterator(batch.geometries), polygonStyle, cameraState);
                LineStyle lineStyle = polygonStyle.lineStyle;
                if (lineStyle != null) {
                    addLineVertices(batch, new LineEdgeIterator(batch.geometries), lineStyle, cameraState);
                    PointStyle pointStyle = lineStyle.pointStyle;
                    if (pointStyle != null) {
                        addPointVertices(batch, new LineEndpointIterator(batch.geometries), pointStyle, cameraState);
                    }
                }
            }

            // Drawing then cascades. Each stage reassigns style to its nested style, so a polygon
            // batch falls through to its line style and then to that style's point style. A null
            // nested style fails the next instanceof check, which ends the cascade.
            if (style instanceof PolygonStyle) {
                PolygonStyle polygonStyle = (PolygonStyle) style;
                Color color = polygonStyle.color;
                // Color channels are multiplied by alpha before they are set. For example, r 1.0
                // with a 0.5 gives a red of 0.5 and an alpha of 0.5.
                gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
                // Fills are drawn without texture, and the texture coordinate array is switched
                // off below for the same reason.
                gl.glDisable(GL10.GL_TEXTURE_2D);
                // Both the loop index and length count vertices. Buffer offsets multiply by 3 for
                // positions and by 2 for texture coordinates, which keeps chunks on whole-vertex
                // boundaries. The limit is a multiple of 3, so no triangle is split.
                for (int firstVertex = 0; firstVertex < batch.polygonVertices.size() / 3; firstVertex += maxVerts) {
                    int length = Math.min(maxVerts, batch.polygonVertices.size() / 3 - firstVertex);
                    FloatBuffer vertexBuffer = batch.polygonVertices.build(firstVertex * 3, length * 3);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, length);
                }
                style = polygonStyle.lineStyle;
            }

            if (style instanceof LineStyle) {
                LineStyle lineStyle = (LineStyle) style;
                Color color = lineStyle.color;
                gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                // The texture is looked up in textureCache from the style's textureInfo on every
                // frame.
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, lineStyle.textureInfo));
                // This loop chunks by vertex count in the same way as the polygon loop. Texture
                // coordinates are taken over the same vertex range at 2 floats per vertex, so both
                // pointers cover exactly length vertices.
                for (int firstVertex = 0; firstVertex < batch.lineVertices.size() / 3; firstVertex += maxVerts) {
                    int length = Math.min(maxVerts, batch.lineVertices.size() / 3 - firstVertex);
                    FloatBuffer vertexBuffer = batch.lineVertices.build(firstVertex * 3, length * 3);
                    FloatBuffer textureBuffer = batch.lineTexCoords.build(firstVertex * 2, length * 2);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, length);
                }
                style = lineStyle.pointStyle;
            }

            if (style instanceof PointStyle) {
                PointStyle pointStyle = (PointStyle) style;
                Color color = pointStyle.color;
                gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                // Point quads bind the point style's own texture, which replaces the line texture
                // bound above when both stages run.
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, pointStyle.textureInfo));
                for (int firstVertex = 0; firstVertex < batch.pointVertices.size() / 3; firstVertex += maxVerts) {
                    int length = Math.min(maxVerts, batch.pointVertices.size() / 3 - firstVertex);
                    FloatBuffer vertexBuffer = batch.pointVertices.build(firstVertex * 3, length * 3);
                    FloatBuffer textureBuffer = batch.pointTexCoords.build(firstVertex * 2, length * 2);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glDrawArrays(GL10.GL_TRIANGLES, 0, length);
                }
            }
        }
        // GL color and client-array state persist after this method returns. Without this reset,
        // the last style's color would tint whatever draws next, and the texture coordinate array
        // would still be on.
        gl.glColor4f(1, 1, 1, 1);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void drawPicking(GL10 gl, CameraState cameraState, PickingState pickingState) {
        // Picking uses per-vertex colors only, so texturing and texture coordinates are switched
        // off once for all batches.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        int maxVerts = GLUtils.getMaxVertexBufferSize(gl);
        for (Map.Entry<Style, RenderBatch> entry : batches.entrySet()) {
            Style style = entry.getKey();
            RenderBatch batch = entry.getValue();
            // Picking vertices are rebuilt on every call, like the visible ones, but from the
            // batch's raw geometry list rather than from the display iterators.
            addPickingVertices(batch, batch.geometries.iterator(), style, cameraState, pickingState);
            for (int firstVertex = 0; firstVertex < batch.pickingVertices.size() / 3; firstVertex += maxVerts) {
                int length = Math.min(maxVerts, batch.pickingVertices.size() / 3 - firstVertex);
                FloatBuffer vertexBuffer = batch.pickingVertices.build(firstVertex * 3, length * 3);
                // Colors take 4 bytes per vertex, so the byte offset is firstVertex * 4, which
                // keeps it in step with the 3-float position offset.
                ByteBuffer colorBuffer = batch.pickingColors.build(firstVertex * 4, length * 4);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, length);
            }
        }
        // Disabling the color array here stops later draws from picking up per-vertex picking
        // colors.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    /**
     * For each position the iterator yields, this emits a screen-aligned quad of two triangles (6
     * vertices), sized from the style texture and centered on that position. The iterator may
     * return the same MutableMapPos every time, so its coordinates are read before it advances.
     */
    private void addPointVertices(RenderBatch batch, Iterator<MutableMapPos> iterator, PointStyle style, CameraState cameraState) {
        MapPos cameraPos = cameraState.cameraPos;
        // Pixel size is divided by zoomPow2 to get map units. For example, a 32-pixel-wide texture
        // at zoomPow2 4 gives a halfWidth of 0.5 * 32 / 4 = 4.
        float halfWidth = 0.5f * style.textureInfo.width / cameraState.zoomPow2;
        float halfHeight = 0.5f * style.textureInfo.height / cameraState.zoomPow2;
        // texCoords holds four corners as I,J pairs. Corners 1 and 2 go on the startY edge and
        // corners 3 and 4 on the endY edge, matching the vertex order below.
        float[] texCoords = style.textureInfo.texCoords;
        float texCoord1I = texCoords[0];
        float texCoord1J = texCoords[1];
        float texCoord2I = texCoords[2];
        float texCoord2J = texCoords[3];
        float texCoord3I = texCoords[4];
        float texCoord3J = texCoords[5];
        float texCoord4I = texCoords[6];
        float texCoord4J = texCoords[7];
        // The point buffers are refilled from empty on each call, so a batch holds only the points
        // of the stage that ran last.
        batch.pointVertices.clear();
        batch.pointTexCoords.clear();
        while (iterator.hasNext()) {
            MutableMapPos pos = iterator.next();
            // The subtraction is done in double before the cast to float, so vertex values are
            // small offsets from the camera.
            float vertexX = (float) (pos.x - cameraPos.x);
            float vertexY = (float) (pos.y - cameraPos.y);
            float vertexZ = (float) (-cameraPos.z);
            float startX = -halfWidth + vertexX;
            float startY = -halfHeight + vertexY;
            float endX = halfWidth + vertexX;
            float endY = halfHeight + vertexY;
            // The triangles (start,start)-(end,start)-(start,end) and
            // (end,start)-(end,end)-(start,end) share the diagonal from (end,start) to
            // (start,end).
            batch.pointVertices.add(startX, startY, vertexZ);
            batch.pointTexCoords.add(texCoord1I, texCoord1J);
            batch.pointVertices.add(endX, startY, vertexZ);
            batch.pointTexCoords.add(texCoord2I, texCoord2J);
            batch.pointVertices.add(startX, endY, vertexZ);
            batch.pointTexCoords.add(texCoord3I, texCoord3J);
            batch.pointVertices.add(endX, startY, vertexZ);
            batch.pointTexCoords.add(texCoord2I, texCoord2J);
            batch.pointVertices.add(endX, endY, vertexZ);
            batch.pointTexCoords.add(texCoord4I, texCoord4J);
            batch.pointVertices.add(startX, endY, vertexZ);
            batch.pointTexCoords.add(texCoord3I, texCoord3J);
        }
    }

    /**
     * Euclidean length of a 2D delta, narrowed to float.
     */
    private float distance(double dx, double dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Builds a textured quad of half-width `halfWidth` for each edge, and optionally triangle fans at
     * the joints. When the texture is taller than 1 pixel, edges are clipped to the frustum and
     * the V coordinate runs along the line length so the pattern repeats.
     */
    private void addLineVertices(RenderBatch batch, Iterator<ArrayList<Line.EdgeInfo>> iterator, LineStyle style, CameraState cameraState) {
        MapPos cameraPos = cameraState.cameraPos;
        float[] texCoords = style.textureInfo.texCoords;
        float halfWidth = 0.5f * style.textureInfo.width / cameraState.zoomPow2;
        // This is the V span of the texture region, from corner 1's J to corner 4's J. It scales
        // map distance into texture V.
        float length = texCoords[7] - texCoords[1];
        // Only textures taller than one pixel get frustum clipping and a repeating V. A
        // one-pixel-tall texture uses the fixed corner V values on every edge.
        boolean clip = style.textureInfo.bitmap.getHeight() > 1;
        batch.lineVertices.clear();
        batch.lineTexCoords.clear();
        // Process the lines
        while (iterator.hasNext()) {
            ArrayList<EdgeInfo> edges = iterator.next();
            // pos is the running map distance along this geometry's edges. It restarts at zero for
            // each geometry, so each geometry's pattern begins afresh.
            float pos = 0;
            // First edge of the current chain of connected edges
            EdgeInfo firstEdge = null;
            for (int edgeI = 0; edgeI < edges.size(); edgeI++) {
                EdgeInfo edgeInfo = edges.get(edgeI);
                float vertex1X = (float) (edgeInfo.mapPosX1 - cameraPos.x);
                float vertex1Y = (float) (edgeInfo.mapPosY1 - cameraPos.y);
                float vertexZ = (float) (-cameraPos.z);
                float vertex2X = (float) (edgeInfo.mapPosX2 - cameraPos.x);
                float vertex2Y = (float) (edgeInfo.mapPosY2 - cameraPos.y);
                float texCoord1I = texCoords[0];
                float texCoord1J = texCoords[1];
                float texCoord2I = texCoords[6];
                float texCoord2J = texCoords[7];

                if (clip) {
                    clipStart[0] = edgeInfo.mapPosX1;
                    clipStart[1] = edgeInfo.mapPosY1;
                    clipEnd[0] = edgeInfo.mapPosX2;
                    clipEnd[1] = edgeInfo.mapPosY2;
                    // The distance is accumulated before the visibility test, so skipped edges
                    // still advance the pattern. It is added before the offsets below, so they are
                    // measured back from the edge's end distance.
                    pos += distance(edgeInfo.mapPosX2 - edgeInfo.mapPosX1, edgeInfo.mapPosY2 - edgeInfo.mapPosY1);
                    // clipLine receives halfWidth as a margin and overwrites clipStart and clipEnd
                    // with the visible part of the edge. An edge that fails the test also skips
                    // its joint and leaves firstEdge unchanged.
                    if (!cameraState.frustum.clipLine(clipStart, clipEnd, halfWidth)) {
                        continue; // Line is not visible in the current frustum
                    }
                    vertex1X = (float) (clipStart[0] - cameraPos.x);
                    vertex1Y = (float) (clipStart[1] - cameraPos.y);
                    vertex2X = (float) (clipEnd[0] - cameraPos.x);
                    vertex2Y = (float) (clipEnd[1] - cameraPos.y);
                    // Each offset measures how far along the geometry a clipped end lies. When the
                    // edge is not clipped, offset1 is pos minus the edge length and offset2 equals
                    // pos. For example, a 10-unit edge ending at pos 30 gives offsets 20 and 30.
                    float offset1 = pos - distance(edgeInfo.mapPosX2 - clipStart[0], edgeInfo.mapPosY2 - clipStart[1]);
                    float offset2 = pos - distance(edgeInfo.mapPosX2 - clipEnd[0], edgeInfo.mapPosY2 - clipEnd[1]);
                    // The pattern repeats once per 2*halfWidth of map distance, scaled by the
                    // texture's V span.
                    texCoord1J = offset1 * length / halfWidth / 2;
                    texCoord2J = offset2 * length / halfWidth / 2;
                    // Both ends are shifted by the same whole number to keep the texture continuous
                    texCoord2J -= (float) Math.floor(texCoord1J);
                    // Continuing the example with halfWidth 2 and a V span of 1, the J values 5
                    // and 7.5 become 0 and 2.5. texCoord1J is shifted last because both lines need
                    // its original floor.
                    texCoord1J -= (float) Math.floor(texCoord1J);
                }

                // Draw the line segment
                float cosA = (float) Math.cos(edgeInfo.rotationDeg * 0.017453292f);
                float sinA = (float) Math.sin(edgeInfo.rotationDeg * 0.017453292f);
                float side1X = -halfWidth * cosA;
                float side1Y = -halfWidth * sinA;
                float side2X = halfWidth * cosA;
                float side2Y = halfWidth * sinA;
                float v1Side1X = side1X + vertex1X;
                float v1Side1Y = side1Y + vertex1Y;
                float v1Side2X = side2X + vertex1X;
                float v1Side2Y = side2Y + vertex1Y;
                float v2Side1X = side1X + vertex2X;
                float v2Side1Y = side1Y + vertex2Y;
                float v2Side2X = side2X + vertex2X;
                float v2Side2Y = side2Y + vertex2Y;
                // Two triangles cover the quad. Side 1 takes texCoord1I and side 2 takes
                // texCoord2I, while J changes from the start value to the end value along the
                // edge.
                batch.lineVertices.add(v1Side1X, v1Side1Y, vertexZ);
                batch.lineTexCoords.add(texCoord1I, texCoord1J);
                batch.lineVertices.add(v1Side2X, v1Side2Y, vertexZ);
                batch.lineTexCoords.add(texCoord2I, texCoord1J);
                batch.lineVertices.add(v2Side1X, v2Side1Y, vertexZ);
                batch.lineTexCoords.add(texCoord1I, texCoord2J);
                batch.lineVertices.add(v1Side2X, v1Side2Y, vertexZ);
                batch.lineTexCoords.add(texCoord2I, texCoord1J);
                batch.lineVertices.add(v2Side2X, v2Side2Y, vertexZ);
                batch.lineTexCoords.add(texCoord2I, texCoord2J);
                batch.lineVertices.add(v2Side1X, v2Side1Y, vertexZ);
                batch.lineTexCoords.add(texCoord1I, texCoord2J);

                // Draw the line joint (join mode 0 means no joint)
                if (style.lineJoinMode != 0) {
                    EdgeInfo nextEdge;
                    // firstEdge holds the first edge of the chain. The current edge is compared
                    // with it to detect a closed ring, which joins back to the start.
                    if (firstEdge == null) {
                        nextEdge = edgeInfo;
                    } else {
                        nextEdge = firstEdge;
                    }
                    // When firstEdge is null, the current edge is compared with itself, so the
                    // chain only closes here if the edge ends where it starts. Otherwise the test
                    // checks whether the chain has come back to its first edge; if so, the joint
                    // links back to that edge and a new chain starts.
                    if (edgeInfo.mapPosX2 == nextEdge.mapPosX1 && edgeInfo.mapPosY2 == nextEdge.mapPosY1) {
                        // The chain closes back to its first edge
                        firstEdge = null;
                    } else {
                        // The last edge of an open chain has no following edge, so no joint is
                        // drawn for it.
                        if (edgeI + 1 >= edges.size()) {
                            firstEdge = nextEdge;
                            continue;
                        }
                        firstEdge = nextEdge;
                        // Otherwise the joint is built toward the next edge in the list.
                        nextEdge = edges.get(edgeI + 1);
                    }

                    // Determine the sign of the line thickness
                    float jointWidth = -halfWidth;
                    // angleDiff is folded into the range [-180, 180). For example, turning from 10
                    // to 100 degrees gives 90 and a positive jointWidth. Turning from 10 to 350
                    // gives 340, which becomes -20, and jointWidth stays negative.
                    float angleDiff = (nextEdge.rotationDeg - edgeInfo.rotationDeg + 360) % 360;
                    if (angleDiff >= 180) {
                        angleDiff -= 360;
                    } else {
                        jointWidth = halfWidth;
                    }

                    // Determine the number rounded joint steps
                    int numSteps;
                    // Mode 2 uses more steps for sharper turns and for wider textures. Mode 1
                    // fills the gap with one triangle whenever the direction changes. Any other
                    // mode adds nothing.
                    if (style.lineJoinMode == 2) {
                        numSteps = (int) Math.ceil(Math.abs(angleDiff) * style.textureInfo.width * 0.0000002f);
                    } else if (style.lineJoinMode == 1 && angleDiff != 0) {
                        numSteps = 1;
                    } else {
                        numSteps = 0;
                    }

                    // Draw the joint
                    for (int step = 0; step < numSteps; step++) {
                        // The step angles move from the current direction toward the next edge's
                        // direction and end exactly on it. For example, numSteps 3, angleDiff 90
                        // and a next rotation of 100 give 40, 70 and 100 degrees.
                        double angle = (nextEdge.rotationDeg - ((numSteps - 1 - step) * angleDiff) / numSteps) * 0.017453292f;
                        float nextCosA = (float) Math.cos(angle);
                        float nextSinA = (float) Math.sin(angle);
                        // Each step's triangle spans from the previous direction (cosA, sinA) to
                        // the new one, around the edge's end point. After clipping, that end point
                        // is the clipped end.
                        float jointX1 = cosA * jointWidth + vertex2X;
                        float jointY1 = sinA * jointWidth + vertex2Y;
                        float jointX2 = jointWidth * nextCosA + vertex2X;
                        float jointY2 = jointWidth * nextSinA + vertex2Y;
                        // The two outer points swap order with the sign of jointWidth. This gives
                        // left-turn and right-turn joint triangles the same winding.
                        if (jointWidth > 0) {
                            batch.lineVertices.add(jointX1, jointY1, vertexZ);
                            batch.lineTexCoords.add(texCoord2I, texCoord2J);
                            batch.lineVertices.add(jointX2, jointY2, vertexZ);
                            batch.lineTexCoords.add(texCoord2I, texCoord2J);
                        } else {
                            batch.lineVertices.add(jointX2, jointY2, vertexZ);
                            batch.lineTexCoords.add(texCoord2I, texCoord2J);
                            batch.lineVertices.add(jointX1, jointY1, vertexZ);
                            batch.lineTexCoords.add(texCoord2I, texCoord2J);
                        }
                        // The center vertex takes the midpoint I. All joint vertices share
                        // texCoord2J, so the joint matches the end of the edge.
                        batch.lineVertices.add(vertex2X, vertex2Y, vertexZ);
                        batch.lineTexCoords.add((texCoord1I + texCoord2I) / 2, texCoord2J);
                        // Carrying the new direction forward makes the next step start where this
                        // one ended.
                        sinA = nextSinA;
                        cosA = nextCosA;
                    }
                }
            }
        }
    }

    /**
     * Each polygon's precomputed triangle vertices are offsets from its origin. This shifts the
     * origin into camera space and adds it to each vertex. Vertices are read 3 floats at a time
     * and drawn as triangles, so every 9 floats form one triangle.
     */
    private void addPolygonVertices(RenderBatch batch, Iterator<Polygon> iterator, PolygonStyle style,
            CameraState cameraState) {
        MapPos cameraPos = cameraState.cameraPos;
        batch.polygonVertices.clear();
        while (iterator.hasNext()) {
            Polygon.PolygonInternalState internalState = iterator.next().getInternalState();
            float originX = (float) (internalState.originPosX - cameraPos.x);
            float originY = (float) (internalState.originPosY - cameraPos.y);
            float originZ = (float) (-cameraPos.z);
            float[] vertices = internalState.vertices;
            int vertexCount = vertices.length / 3;
            for (int vertexI = 0; vertexI < vertexCount; vertexI++) {
                batch.polygonVertices.add(originX + vertices[3 * vertexI],
                        originY + vertices[3 * vertexI + 1],
                        originZ + vertices[3 * vertexI + 2]);
            }
        }
    }

    /**
     * Builds one batch's picking geometry. Points become pickingSize squares, line edges become
     * pickingWidth quads with no joints or clipping, and polygons use only their fill triangles.
     * All vertices of one geometry get the same color.
     */
    private void addPickingVertices(RenderBatch batch, Iterator<Geometry> iterator, Style style, CameraState cameraState, PickingState pickingState) {
        MapPos cameraPos = cameraState.cameraPos;
        batch.pickingVertices.clear();
        batch.pickingColors.clear();
        // Process all geometries of a specific style
        while (iterator.hasNext()) {
            Geometry geometry = iterator.next();
            // vertexCount tracks how many vertices this geometry added, so exactly that many
            // colors are appended afterwards.
            int vertexCount = 0;
            // PointStyle
            if (geometry instanceof Point) {
                Point point = (Point) geometry;
                PointStyle pointStyle = (PointStyle) style;
                Point.PointInternalState internalState = point.getInternalState();
                // Width and height both come from pickingSize, so the picking area is square
                // whatever the shape of the texture.
                float halfWidth = 0.5f * pointStyle.pickingSize / cameraState.zoomPow2;
                float halfHeight = 0.5f * pointStyle.pickingSize / cameraState.zoomPow2;
                float vertexX = (float) (internalState.mapPosX - cameraPos.x);
                float vertexY = (float) (internalState.mapPosY - cameraPos.y);
                float vertexZ = (float) (-cameraPos.z);
                float startX = -halfWidth + vertexX;
                float startY = -halfHeight + vertexY;
                float endX = halfWidth + vertexX;
                float endY = halfHeight + vertexY;
                batch.pickingVertices.add(startX, startY, vertexZ);
                batch.pickingVertices.add(endX, startY, vertexZ);
                batch.pickingVertices.add(startX, endY, vertexZ);
                batch.pickingVertices.add(endX, startY, vertexZ);
                batch.pickingVertices.add(endX, endY, vertexZ);
                batch.pickingVertices.add(startX, endY, vertexZ);
                vertexCount += 6;
            }
            // LineStyle
            if (geometry instanceof Line) {
                Line line = (Line) geometry;
                LineStyle lineStyle = (LineStyle) style;
                float halfWidth = 0.5f * lineStyle.pickingWidth / cameraState.zoomPow2;
                for (EdgeInfo edgeInfo : line.getInternalState().edges) {
                    float vertex1X = (float) (edgeInfo.mapPosX1 - cameraPos.x);
                    float vertex1Y = (float) (edgeInfo.mapPosY1 - cameraPos.y);
                    float vertexZ = (float) (-cameraPos.z);
                    float vertex2X = (float) (edgeInfo.mapPosX2 - cameraPos.x);
                    float vertex2Y = (float) (edgeInfo.mapPosY2 - cameraPos.y);
                    float cosA = (float) Math.cos(edgeInfo.rotationDeg * 0.017453292f);
                    float sinA = (float) Math.sin(edgeInfo.rotationDeg * 0.017453292f);
                    float side1X = -halfWidth * cosA;
                    float side1Y = -halfWidth * sinA;
                    float side2X = halfWidth * cosA;
                    float side2Y = halfWidth * sinA;
                    float v1Side1X = side1X + vertex1X;
                    float v1Side1Y = side1Y + vertex1Y;
                    float v1Side2X = side2X + vertex1X;
                    float v1Side2Y = side2Y + vertex1Y;
                    float v2Side1X = side1X + vertex2X;
                    float v2Side1Y = side1Y + vertex2Y;
                    float v2Side2X = side2X + vertex2X;
                    float v2Side2Y = side2Y + vertex2Y;
                    batch.pickingVertices.add(v1Side1X, v1Side1Y, vertexZ);
                    batch.pickingVertices.add(v1Side2X, v1Side2Y, vertexZ);
                    batch.pickingVertices.add(v2Side1X, v2Side1Y, vertexZ);
                    batch.pickingVertices.add(v1Side2X, v1Side2Y, vertexZ);
                    batch.pickingVertices.add(v2Side2X, v2Side2Y, vertexZ);
                    batch.pickingVertices.add(v2Side1X, v2Side1Y, vertexZ);
                }
                vertexCount += line.getInternalState().edges.size() * 6;
            }
            // PolygonStyle
            if (geometry instanceof Polygon) {
                Polygon polygon = (Polygon) geometry;
                Polygon.PolygonInternalState internalState = polygon.getInternalState();
                float originX = (float) (internalState.originPosX - cameraPos.x);
                float originY = (float) (internalState.originPosY - cameraPos.y);
                float originZ = (float) (-cameraPos.z);
                float[] vertices = internalState.vertices;
                // This is assigned rather than added to, since a polygon contributes only its own
                // triangle vertices.
                vertexCount = vertices.length / 3;
                for (int vertexI = 0; vertexI < vertexCount; vertexI++) {
                    batch.pickingVertices.add(originX + vertices[3 * vertexI],
                            originY + vertices[3 * vertexI + 1],
                            originZ + vertices[3 * vertexI + 2]);
                }
            }
            // Add the correct color to the color list
            ColorUtils.encodeIntAsColor(pickingState.bindElement(geometry), colorBytes);
            for (int vertexI = 0; vertexI < vertexCount; vertexI++) {
                batch.pickingColors.add(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
            }
        }
    }

    @Override
    public MapPos getLabelPos(VectorElement element, CameraState cameraState, MapPos elementPos) {
        // Labels stay at the position passed in; the camera state is not used.
        return elementPos;
    }

    @Override
    public boolean isDepthTested() {
        return true;
    }

    @Override
    public boolean isBlended() {
        return false;
    }

    /**
     * Per-style working set. update fills geometries, and the matching add method clears and
     * refills each buffer on every draw or drawPicking, so no frame's vertices carry into the
     * next.
     */
    private static class RenderBatch {
        ArrayList<Geometry> geometries = new ArrayList<Geometry>();
        FloatVertexBuffer pointVertices = new FloatVertexBuffer();
        FloatVertexBuffer pointTexCoords = new FloatVertexBuffer();
        FloatVertexBuffer lineVertices = new FloatVertexBuffer();
        FloatVertexBuffer lineTexCoords = new FloatVertexBuffer();
        FloatVertexBuffer polygonVertices = new FloatVertexBuffer();
        FloatVertexBuffer pickingVertices = new FloatVertexBuffer();
        /**
         * One 4-byte color per picking vertex, parallel to pickingVertices.
         */
        ByteVertexBuffer pickingColors = new ByteVertexBuffer();
    }

    // Allows to iterate through point positions by null allocation
    private static class PointIterator implements Iterator<MutableMapPos> {
        private Iterator<Geometry> geometries;
        /**
         * The single reused position. Each next() overwrites it, so a caller that needs an earlier
         * value must copy it before advancing.
         */
        private MutableMapPos pos = new MutableMapPos();

        public PointIterator(List<Geometry> geometries) {
            this.geometries = geometries.iterator();
        }

        @Override
        public boolean hasNext() {
            return geometries.hasNext();
        }

        @Override
        public MutableMapPos next() {
            return nextPos();
        }

        @Override
        public void remove() {
        }

        public MutableMapPos nextPos() {
            // Each geometry is cast to Point; draw builds this iterator only in its PointStyle
            // branch.
            Point.PointInternalState internalState = ((Point)geometries.next()).getInternalState();
            pos.setCoords(internalState.mapPosX, internalState.mapPosY);
            return pos;
        }
    };

    // Iterates through line endpoints by null allocation
    private static class LineEndpointIterator implements Iterator<MutableMapPos> {
        private Iterator<Geometry> geometries;
        private MutableMapPos pos = new MutableMapPos();
        private ArrayList<EdgeInfo> edges;
        /**
         * -2 means the start of edge 0 comes next. -1 means the end of edge 0 comes next. After
         * that, the index counts the edge ends already emitted.
         */
        private int edgeIndex;

        public LineEndpointIterator(List<Geometry> geometries) {
            this.geometries = geometries.iterator();
            this.edges = null;
            this.edgeIndex = -1;
        }

        @Override
        public boolean hasNext() {
            // hasNext loads the next geometry's edges once the current list is used up, so it must
            // be called before each nextPos. Geometries with no edges, and those that are neither
            // a Line nor a Polygon, are passed over.
            while (edges == null || edgeIndex + 1 >= edges.size()) {
                if (!geometries.hasNext()) {
                    return false;
                }
                Geometry geometry = geometries.next();
                if (geometry instanceof Line) {
                    edges = ((Line) geometry).getInternalState().edges;
                    // A line yields its start point plus the end of each edge, so 3 edges give 4
                    // points. A polygon yields only edge ends, so 3 edges give 3 points.
                    edgeIndex = edges.size() > 0 ? -2 : -1;
                } else if (geometry instanceof Polygon) {
                    edges = ((Polygon) geometry).getInternalState().edges;
                    edgeIndex = -1;
                }
            }
            return true;
        }

        @Override
        public MutableMapPos next() {
            return nextPos();
        }

        @Override
        public void remove() {
        }

        public MutableMapPos nextPos() {
            edgeIndex++;
            if (edgeIndex < 0) {
                EdgeInfo edgeInfo = edges.get(0);
                pos.setCoords(edgeInfo.mapPosX1, edgeInfo.mapPosY1);
            } else {
                EdgeInfo edgeInfo = edges.get(edgeIndex);
                pos.setCoords(edgeInfo.mapPosX2, edgeInfo.mapPosY2);
            }
            return pos;
        }
    }

    // Iterates through polygons by null allocation
    private static class PolygonIterator implements Iterator<Polygon> {
        private Iterator<Geometry> geometries;

        public PolygonIterator(List<Geometry> geometries) {
            this.geometries = geometries.iterator();
        }

        @Override
        public boolean hasNext() {
            return geometries.hasNext();
        }

        @Override
        public Polygon next() {
            return nextPolygon();
        }

        @Override
        public void remove() {
        }

        /**
         * Each geometry is cast to Polygon; draw builds this iterator only in its PolygonStyle
         * branch.
         */
        public Polygon nextPolygon() {
            return (Polygon) geometries.next();
        }
    }

    // Iterates through line edges by null allocation
    private static class LineEdgeIterator implements Iterator<ArrayList<EdgeInfo>> {
        private Iterator<Geometry> geometries;

        public LineEdgeIterator(List<Geometry> geometries) {
            this.geometries = geometries.iterator();
        }

        @Override
        public boolean hasNext() {
            return geometries.hasNext();
        }

        @Override
        public ArrayList<EdgeInfo> next() {
            return nextEdges();
        }

        @Override
        public void remove() {
        }

        /**
         * Returns the geometry's edges field as it is, for lines and polygons alike, so a
         * polygon's outline is built from the same EdgeInfo objects.
         */
        public ArrayList<EdgeInfo> nextEdges() {
            Geometry geometry = geometries.next();
            if (geometry instanceof Line) {
                return ((Line) geometry).getInternalState().edges;
            } else if (geometry instanceof Polygon) {
                return ((Polygon) geometry).getInternalState().edges;
            } else {
                return null;
            }
        }
    }
}
