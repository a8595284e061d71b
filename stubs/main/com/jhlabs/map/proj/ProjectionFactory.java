// Stand-in for the Android port of the Java Map Projection Library (com.jhlabs.map), which is not
// served: builds projections through proj4j's CRSFactory (org.locationtech.proj4j).
package com.jhlabs.map.proj;

import org.locationtech.proj4j.CRSFactory;

/**
 * Makes projections from a coordinate system name or from PROJ.4 parameters.
 */
public class ProjectionFactory {
	private static final CRSFactory FACTORY = new CRSFactory();

	/** A named system such as "epsg:3857" (needs proj4j's EPSG definitions on the classpath). */
	public static Projection getNamedPROJ4CoordinateSystem(String name) {
		return new Projection(FACTORY.createFromName(name));
	}

	public static Projection fromPROJ4Specification(String[] params) {
		return new Projection(FACTORY.createFromParameters(null, params));
	}
}
