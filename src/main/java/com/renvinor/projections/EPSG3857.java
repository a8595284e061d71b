package com.renvinor.projections;

import com.renvinor.components.Bounds;

/**
 * Spherical Mercator (EPSG:3857) in metres, the projection of most web tile services.
 */
public class EPSG3857 extends Projection {

    public EPSG3857() {
        // proj4 parameters, split on spaces. The bounds are half the equator of a sphere of radius
        // 6378137: pi times 6378137 is about 20037508.34 metres. The order is left, top, right,
        // bottom.
        super("+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +no_defs".split(" "),
                new Bounds(-20037508.34, 20037508.34, 20037508.34, -20037508.34));
    }

    @Override
    public String name() {
        return "EPSG:3857";
    }
}
