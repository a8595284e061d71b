package com.renvinor.renderers.drawers;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.PickingState;

import javax.microedition.khronos.opengles.GL10;

/**
 * Extension of LayerRenderer that supports picking (color-coded hit detection).
 */
public interface PickableRenderer extends LayerRenderer {
	/**
	 * For vector elements, returns the proper anchor (center) point for the label.
	 * Returns the input parameter if no proper anchor point available.
	 *
	 * @param element
	 *            The VectorElement for which we return label anchor point.
	 * @param state
	 *            Input camera state.
	 * @param labelMapPos
	 *            The proposed anchor point.
	 * @return
	 *            The anchor point, or the input parameter if no proper value.
	 */
	MapPos getLabelPos(VectorElement element, CameraState state, MapPos labelMapPos);

	/**
	 * Draws the picking colors onto the screen.
	 *
	 * @param gl10
	 *            An OpenGL context.
	 * @param cameraState
	 *            Current camera state.
	 * @param pickingState
	 *            Picking binding (map of vector elements and their encoded colors).
	 */
	void drawPicking(GL10 gl10, CameraState cameraState, PickingState pickingState);
}
