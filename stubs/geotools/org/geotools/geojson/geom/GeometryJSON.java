// Small stand-in for the GeoTools class of this name (GeoTools isn't served by any registry).
package org.geotools.geojson.geom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Map;

public class GeometryJSON {

    private final int decimals;

    public GeometryJSON(int decimals) {
        this.decimals = decimals;
    }

    /**
     * This stub accepts any object and writes maps, collections, numbers, booleans and strings as
     * JSON, whereas GeoTools' toString takes a JTS Geometry.
     */
    public String toString(Object geometry) {
        StringBuilder sb = new StringBuilder();
        write(geometry, sb);
        return sb.toString();
    }

    private void write(Object o, StringBuilder sb) {
        if (o instanceof Map<?, ?> map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                write(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
                sep = ",";
            }
            sb.append(map.isEmpty() ? "{}" : "}");
        } else if (o instanceof Collection<?> list) {
            String sep = "[";
            for (Object item : list) {
                sb.append(sep);
                write(item, sb);
                sep = ",";
            }
            sb.append(list.isEmpty() ? "[]" : "]");
        } else if (o instanceof Double d && Double.isFinite(d)) {
            sb.append(BigDecimal.valueOf(d).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            sb.append(o instanceof Double ? "null" : o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
