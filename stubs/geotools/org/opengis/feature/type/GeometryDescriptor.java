// Small stand-in for the GeoTools (GeoAPI) interface of this name (GeoTools isn't served by any registry).
package org.opengis.feature.type;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface GeometryDescriptor {

    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
