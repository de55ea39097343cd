// Small stand-in for the GeoTools class of this name (GeoTools isn't served by any registry).
package org.geotools.geojson.feature;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.geojson.geom.GeometryJSON;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class FeatureJSON {

    private final GeometryJSON gjson;
    private boolean encodeFeatureCRS;

    public FeatureJSON(GeometryJSON gjson) {
        this.gjson = gjson;
    }

    public void setEncodeFeatureCRS(boolean encodeFeatureCRS) {
        this.encodeFeatureCRS = encodeFeatureCRS;
    }

    public void writeFeature(SimpleFeature feature, Writer out) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", "Feature");
        // This stub writes the geometry as whatever object the feature holds, while GeoTools
        // encodes a JTS Geometry.
        json.put("geometry", feature.getDefaultGeometry());
        json.put("properties", feature.getAttributeMap());
        json.put("id", feature.getID());
        CoordinateReferenceSystem crs = feature.getDefaultGeometryProperty().getDescriptor().getCoordinateReferenceSystem();
        if (encodeFeatureCRS && crs != null) {
            json.put("crs", Map.of("type", "name", "properties", Map.of("name", crs.getName().getCode())));
        }
        out.write(gjson.toString(json));
    }
}
