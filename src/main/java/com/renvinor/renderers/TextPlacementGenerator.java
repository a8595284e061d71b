package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Line.EdgeInfo;
import com.renvinor.geometry.Text;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Quadtree;

import java.util.ArrayList;
import java.util.List;

/**
 * Greedy label placer: labels are added one at a time and each is kept only if its screen
 * rectangle clears earlier kept labels, tracked in a quadtree of normalized screen coordinates.
 */
public class TextPlacementGenerator {

	private static class LabelCandidate {
		Text text;
		TextStyle style;
		MapPos[] screenCorners;
		
		LabelCandidate(Text text) {
			this.text = text;
			this.style = (TextStyle)text.getInternalState().activeStyle;
		}
	}

	private static class Anchor {
		public final MapPos position;
		public final float rotation;
		
		public Anchor(MapPos position, float rotation) {
			this.position = position;
			this.rotation = rotation;
		}
	};

	private static final int MAX_ITERATIONS = 16;
	private static final int MAX_ITERATION_TESTS = 100;
	private static final float MAX_LINESTRIP_ANGLE = 5.0f;
	/**
	 * Normalized device coordinates of the whole screen, used to drop labels fully off-screen.
	 */
	private static MapPos[] SCREEN_BOUNDS = new MapPos[] {
		new MapPos(-1, -1),
		new MapPos(-1,  1),
		new MapPos( 1,  1),
		new MapPos( 1, -1)
	};
	
	private final Quadtree<LabelCandidate> quadtree = new Quadtree<LabelCandidate>(1.0);
	private final CameraState camera;
	
	public TextPlacementGenerator(CameraState camera) {
		this.camera = camera;
	}
	
	public void clear() {
		quadtree.clear();
	}
	
	/**
	 * Tests the label at its current position without searching alternatives; returns false when
	 * it has no style, is off-screen or collides.
	 */
	public boolean add(final Text text) {
		// Create the candidate
		LabelCandidate candidate = new LabelCandidate(text);
		if (candidate.style == null) {
			return false;
		}
		
		// Compute label bounding box
		Anchor anchor = new Anchor(text.getInternalState().mapPos, text.getInternalState().rotationDeg);
		candidate.screenCorners = computeCorners(anchor, candidate);
		if (!GeomUtils.polygonsIntersect(SCREEN_BOUNDS, candidate.screenCorners)) {
			return false;
		}
		
		// Perform intersection test against quadtree
		Envelope envelope = new Envelope(candidate.screenCorners);
		for (LabelCandidate other : quadtree.query(envelope)) {
			// Check if label is allowed to overlap with other labels
			if (!candidate.style.allowOverlap || !other.style.allowOverlap) {
				return false;
			}
		}
		
		quadtree.insert(envelope, candidate);
		return true;
	}

	/**
	 * Tries up to MAX_ITERATIONS anchors from findPlacement and commits the first non-colliding
	 * one, updating the text placement. Unlike add, no on-screen check is done.
	 */
	public boolean fitAndAdd(final Text text) {
		// Create the candidate
		LabelCandidate candidate = new LabelCandidate(text);
		if (candidate.style == null) {
			return false;
		}
		
		// Try to find a good location for the label
		for (int i = 0; i < MAX_ITERATIONS; i += 1) {
			Anchor anchor = findPlacement(candidate, i);
			if (anchor == null) {
				break;
			}
			
			// Compute label bounding box
			candidate.screenCorners = computeCorners(anchor, candidate);
			Envelope envelope = new Envelope(candidate.screenCorners);
			
			// Perform intersection test against the placed labels
			boolean addAllowed = true;
			for (LabelCandidate other : quadtree.query(envelope)) {
				// Check if label is allowed to overlap with other labels
				if (!candidate.style.allowOverlap || !other.style.allowOverlap) {
					addAllowed = false;
					break;
				}
			}
			
			if (addAllowed) {
				text.updateInternalPlacement(anchor.position, anchor.rotation);
				quadtree.insert(envelope, candidate);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the iter-th candidate anchor, or null when candidates are exhausted; points and free
	 * labels have exactly one candidate.
	 */
	private Anchor findPlacement(LabelCandidate candidate, int iter) {
		Text.BaseElement baseElement = candidate.text.getBaseElement();
		if (baseElement == null) {
			// Just try without base element
			if (iter > 0) {
				return null;
			}
			return new Anchor(candidate.text.getInternalState().mapPos, candidate.text.getInternalState().rotationDeg);
		} else if (baseElement instanceof Text.BasePoint) {
			// Just try for base element origin point
			Text.BasePoint basePoint = (Text.BasePoint)baseElement;
			if (iter > 0) {
				return null;
			}
			return new Anchor(basePoint.mapPosInternal, candidate.text.getInternalState().rotationDeg);
		} else if (baseElement instanceof Text.BaseLine) {
			// Try several locations along the line
			Text.BaseLine baseLine = (Text.BaseLine)baseElement;
			// Line candidates are recomputed on every call, so each iteration rebuilds the same
			// list.
			List<List<Line.EdgeInfo>> strips = buildLineSegments(baseLine.mapPosesInternal);
			List<Anchor> positions = placeAlongLines(strips, candidate);
			if (iter >= positions.size()) {
				return null;
			}
			return positions.get(iter);
		}
		return null;
	}
	
	/**
	 * Projects the label rectangle to four corners in normalized screen space. Orientation 1
	 * follows camera rotation, 2 ignores it, 0 also tilts with the camera.
	 */
	private MapPos[] computeCorners(Anchor anchor, LabelCandidate candidate) {		
		// Compute various parts of modelview matrix
		TextStyle style = candidate.style;
		Text.TextInternalState state = candidate.text.getInternalState();
		
		final double[] rotationMatrix = new double[16];
		switch (style.orientation) {
		case 1:
			Matrix.setRotationM(rotationMatrix, 0, 0, 1, -(anchor.rotation + camera.rotationDeg));
			break;
		case 2:
			Matrix.setRotationM(rotationMatrix, 0, 0, 1, -anchor.rotation);
			break;
		case 0:
			final double[] rotationZ = new double[16];
			Matrix.setRotationM(rotationZ, 0, 0, 1, -(anchor.rotation + camera.rotationDeg));
			final double[] rotationX = new double[16];
			Matrix.setRotationM(rotationX, 1, 0, 0, -camera.tiltDeg);
			Matrix.concatenateM(rotationMatrix, 0, rotationZ, rotationX);
			break;
		}
		
		MapPos position = anchor.position;
		final double[] positionMatrix = new double[16];
		Matrix.setTranslateM(positionMatrix, position.x, position.y, style.offset3DZ);

		final double[] offsetMatrix = new double[16];
		// Anchor values are in half-size units: anchorX 1 with width 100 shifts by 50, divided by
		// zoomPow2 to go from screen to map units.
		Matrix.setTranslateM(offsetMatrix,
				(state.textWidth * style.anchorX * 0.5f + style.offset2DX) / camera.zoomPow2,
				(state.textHeight * style.anchorY * 0.5f + style.offset2DY) / camera.zoomPow2,
				0);
		
		final double[] sizeMatrix = new double[16];
		Matrix.setScaleM(sizeMatrix, state.textWidth / camera.zoomPow2, state.textHeight / camera.zoomPow2, 1);

		// Combine the matrices and create modelview-projection matrix
		double[] matrixD = new double[16];
		Matrix.concatenateM(matrixD, 0, camera.modelviewMatrix, positionMatrix, rotationMatrix, offsetMatrix, sizeMatrix);
		float[] matrixF = new float[16];
		Matrix.doubleToFloatM(matrixF, 0, matrixD, 0);
		
		float[] matrixMVP = new float[16];
		Matrix.multiplyMM(matrixMVP, 0, camera.projectionMatrix, 0, matrixF, 0);

		// Transform the four corners
		MapPos[] corners = new MapPos[4];
		for (int i = 0; i < 4; i += 1) {
			// Corners run counter-clockwise: (-0.5,-0.5), (0.5,-0.5), (0.5,0.5), (-0.5,0.5) of the
			// unit quad scaled to text size.
			float[] pos = new float[] {
					i == 1 || i == 2 ? 0.5f : -0.5f,
					i >= 2 ? 0.5f : -0.5f,
					0,
					1
			};
			float[] v = new float[4];
			Matrix.multiplyMV(v, 0, matrixMVP, 0, pos, 0);
			// Clamp w to a minimum of 0.25 before the perspective divide
			if (v[3] < 0.25f) {
				v[3] = 0.25f;
			}
			corners[i] = new MapPos(v[0] / v[3], v[1] / v[3]);
		}
		return corners;
	}
	
	// Split line into visible segments
	private List<List<EdgeInfo>> buildLineSegments(List<MapPos> mapPoses) {
		List<List<EdgeInfo>> strips = new ArrayList<List<EdgeInfo>>();
		List<EdgeInfo> currentStrip = null;
		
		for (int i = 1; i < mapPoses.size(); i += 1) {
			double[] pos0 = new double[] { mapPoses.get(i - 1).x, mapPoses.get(i - 1).y, 0 };
			double[] pos1 = new double[] { mapPoses.get(i).x, mapPoses.get(i).y, 0 };

			// Segments outside the view frustum are skipped; clipLine trims the rest to the
			// visible part.
			if (!camera.frustum.clipLine(pos0, pos1, 0)) {
				continue;
			}

			EdgeInfo edgeInfo = new EdgeInfo(new MapPos(pos0[0], pos0[1]), new MapPos(pos1[0], pos1[1]));

			// If last line strip's end matches current point, add. Otherwise, create new line strip.
			if (currentStrip != null) {
				EdgeInfo previousEdge = currentStrip.get(currentStrip.size() - 1);
				// Exact coordinate comparison: a gap left by clipping starts a new strip.
				if (previousEdge.mapPosX2 != edgeInfo.mapPosX1 || previousEdge.mapPosY2 != edgeInfo.mapPosY1) {
					strips.add(currentStrip);
					currentStrip = null;
				}
			}
			
			if (currentStrip == null) {
				currentStrip = new ArrayList<EdgeInfo>();
			}
			currentStrip.add(edgeInfo);
		}
		
		if (currentStrip != null) {
			strips.add(currentStrip);
		}
		
		return strips;
	}
	
	// Generate label placement candidates for a line strip
	private List<Anchor> placeAlongLines(List<List<EdgeInfo>> strips, LabelCandidate candidate) {
		// Text width converted to map units; a placement needs at least this much line length.
		float minLineLength = candidate.text.getInternalState().textWidth / camera.zoomPow2;
		List<Anchor> positions = new ArrayList<Anchor>();
		int testCount = 0;

		for (List<EdgeInfo> strip : strips) {
			// Try to strike in the middle. If that fails, place along the line
			if (strip.size() > 0) {
				testCount += 1;
				// Caps work across all strips at MAX_ITERATION_TESTS candidate checks.
				if (testCount > MAX_ITERATION_TESTS) {
					break;
				}
				
				EdgeInfo edgeInfo = strip.get(strip.size() / 2);
				double x = edgeInfo.mapPosX1;
				double y = edgeInfo.mapPosY1;
				double dx = edgeInfo.mapPosX2 - edgeInfo.mapPosX1;
				double dy = edgeInfo.mapPosY2 - edgeInfo.mapPosY1;
				double length = Math.sqrt(dx * dx + dy * dy);
	
				// If line segment is long enough, place in the middle
				if (length >= minLineLength) {
					MapPos position = new MapPos(x + (edgeInfo.mapPosX2 - x) * 0.5, y + (edgeInfo.mapPosY2 - y) * 0.5);
					positions.add(new Anchor(position, edgeInfo.rotationDeg + 90));
				}
			}
			
			// Walk along the line strip
			if (strip.size() > 1) {
				float weightedRotation = strip.get(0).rotationDeg;
				double x = strip.get(0).mapPosX1;
				double y = strip.get(0).mapPosY1;
				// Accumulated walked length; Double.MIN_VALUE is a tiny positive number, keeping
				// the weighted-average divisor from being zero.
				double walkedLength = Double.MIN_VALUE;
				
				for (EdgeInfo edgeInfo : strip) {
					testCount += 1;
					if (testCount > MAX_ITERATION_TESTS) {
						break;
					}
					
					// Check if angle has changed too much from last angle
					float lastAngle = weightedRotation;
					float nextAngle = edgeInfo.rotationDeg;
					// Angle difference wrapped into 0..360, so 359 vs 1 degree counts as 2 or 358,
					// both inside the tolerance.
					float angleDiff = (lastAngle - nextAngle + 360) % 360;
					if (angleDiff > MAX_LINESTRIP_ANGLE && angleDiff < 360 - MAX_LINESTRIP_ANGLE) {
						// Abort this strip and restart with this new segment.
						weightedRotation = nextAngle;
						x = edgeInfo.mapPosX1;
						y = edgeInfo.mapPosY1;
						walkedLength = Double.MIN_VALUE;
					}
					
					// Update length and angle information
					double dx = edgeInfo.mapPosX2 - edgeInfo.mapPosX1;
					double dy = edgeInfo.mapPosY2 - edgeInfo.mapPosY1;
					double length = Math.sqrt(dx * dx + dy * dy);
					walkedLength += length;
					// Length-weighted average heading of the walked stretch, e.g. 10 deg over 3
					// units plus 14 deg over 1 gives 11.
					weightedRotation = (float)((weightedRotation * (walkedLength - length) + edgeInfo.rotationDeg * length) / walkedLength);
		
					// Place the label in the middle of the strip walked so far, if it is long enough.
					if (walkedLength >= minLineLength) {
						// Midpoint between the stretch start and the current segment end.
						MapPos position = new MapPos(x + (edgeInfo.mapPosX2 - x) * 0.5, y + (edgeInfo.mapPosY2 - y) * 0.5);
						positions.add(new Anchor(position, edgeInfo.rotationDeg + 90));
					}
				}
				
				if (testCount > MAX_ITERATION_TESTS) {
					break;
				}
			}
		}
		
		return positions;
	}
	
}
