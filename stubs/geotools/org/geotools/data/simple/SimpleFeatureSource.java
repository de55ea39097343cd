// Small stand-in for the GeoTools interface of this name (GeoTools isn't served by any registry).
package org.geotools.data.simple;

import java.io.IOException;

public interface SimpleFeatureSource {

    SimpleFeatureCollection getFeatures() throws IOException;
}
