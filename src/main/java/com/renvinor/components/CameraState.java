/*
 * Immutable set of camera values for one view, with derived values computed once in the
 * constructor: a frustum from the projection and modelview matrices, a combined double-precision
 * modelview-projection matrix and 2 raised to the zoom. The matrix arrays are kept by reference,
 * so changing them afterwards would leave the frustum and combined matrix out of step with them.
 */
package com.renvinor.components;

import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

public class CameraState {
	public final MapPos cameraPos;
	public final Vector upVector;
	public final Frustum frustum;
	public final double[] modelviewMatrix;
	public final float[] projectionMatrix; 
	public final double[] modelviewProjectionMatrix; 
	public final float rotationDeg;
	public final float tiltDeg;
	public final float zoom;
	public final float zoomPow2;
	
	public CameraState(MapPos cameraPos, Vector upVector, double[] modelviewMatrix, float[] projectionMatrix,
			float rotationDeg, float tiltDeg, float zoom) {
		this.cameraPos = cameraPos;
		this.upVector = upVector;
		this.frustum = new Frustum(projectionMatrix, modelviewMatrix);
		this.modelviewMatrix = modelviewMatrix;
		this.projectionMatrix = projectionMatrix;
		// The projection arrives as float while the modelview is double, so it is widened into a
		// 16-element double matrix before the multiply.
		double[] projectionMatrixDouble = new double[16];
		Matrix.floatToDoubleM(projectionMatrixDouble, 0, projectionMatrix, 0);
		this.modelviewProjectionMatrix = new double[16];
		// The projection is passed as the left operand and the modelview as the right one.
		Matrix.multiplyMM(modelviewProjectionMatrix, 0, projectionMatrixDouble, 0, modelviewMatrix, 0);
		this.rotationDeg = rotationDeg;
		this.tiltDeg = tiltDeg;
		this.zoom = zoom;
		// Example: zoom 3 gives 8 and zoom 2.5 gives about 5.66.
		this.zoomPow2 = (float) Math.pow(2, zoom);
	}
}
