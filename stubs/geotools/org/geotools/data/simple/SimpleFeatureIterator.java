// Small stand-in for the GeoTools interface of this name (GeoTools isn't served by any registry).
package org.geotools.data.simple;

import org.opengis.feature.simple.SimpleFeature;

public interface SimpleFeatureIterator {

    boolean hasNext();

    SimpleFeature next();

    void close();
}
