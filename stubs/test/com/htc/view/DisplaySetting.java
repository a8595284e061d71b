// Test-only stand-in for HTC's device stereo API, which only HTC 3D phones carry: it lets tests
// reach MapRenderer3DFlatStereo. The library itself never ships it and falls back to the flat
// renderer.
package com.htc.view;

import android.view.Surface;

public class DisplaySetting {
	/** Answers true: the stereo format is always accepted. */
	public static boolean setStereoscopic3DFormat(Surface surface, int format) {
		return true;
	}
}
