/*
 * Contract for OpenGL ES layer renderers: update, per-camera draw, release, plus depth-test and
 * blending flags.
 */
package com.renvinor.renderers.drawers;

import com.renvinor.components.CameraState;

import javax.microedition.khronos.opengles.GL10;

public interface LayerRenderer {
    void update(GL10 gl);
    
    void draw(GL10 gl, CameraState cameraState);
    
    void release(GL10 gl);

    boolean isDepthTested();
    
    boolean isBlended();
}
