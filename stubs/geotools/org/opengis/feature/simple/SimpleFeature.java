// Small stand-in for the GeoTools (GeoAPI) interface of this name (GeoTools isn't served by any registry).
package org.opengis.feature.simple;

import java.util.Map;

import org.opengis.feature.GeometryAttribute;

public interface SimpleFeature {

    String getID();

    Object getDefaultGeometry();

    Map<String, Object> getAttributeMap();

    GeometryAttribute getDefaultGeometryProperty();
}
