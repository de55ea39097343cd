// Small stand-in for the GeoTools class of this name (GeoTools isn't served by any registry).
package org.geotools.data.shapefile;

import java.net.URL;

public class ShapefileDataStoreFactory {

    public ShapefileDataStore createDataStore(URL url) {
        return new ShapefileDataStore(url);
    }
}
