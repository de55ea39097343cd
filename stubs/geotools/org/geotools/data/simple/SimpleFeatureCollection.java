// Small stand-in for the GeoTools interface of this name (GeoTools isn't served by any registry).
package org.geotools.data.simple;

public interface SimpleFeatureCollection {

    SimpleFeatureIterator features();
}
