// Small stand-in for the GeoTools (GeoAPI) interface of this name (GeoTools isn't served by any registry).
package org.opengis.feature;

import org.opengis.feature.type.GeometryDescriptor;

public interface GeometryAttribute {

    GeometryDescriptor getDescriptor();
}
