// Small stand-in for the GeoTools class of this name (GeoTools isn't served by any registry).
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.GeometryAttribute;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileDataStore {

    private static final Pattern NAME = Pattern.compile("^\\s*\\w+\\s*[\\[(]\\s*\"([^\"]*)\"");
    private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\s*[\\[(]\\s*\"([^\"]*)\"\\s*,\\s*\"?([^\"\\])]*)", Pattern.CASE_INSENSITIVE);

    private final File shp;
    private final String typeName;
    private Charset charset = StandardCharsets.ISO_8859_1;

    public ShapefileDataStore(URL url) {
        shp = new File(URI.create(url.toString()));
        typeName = shp.getName().replaceFirst("(?i)\\.shp$", "");
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * This stub releases nothing, because read() loads the .shp, .dbf and .prj bytes fully into
     * memory; GeoTools' dispose frees the store's open resources.
     */
    public void dispose() {
    }

    /**
     * This stub reads and parses every record here, so file errors come from this call; GeoTools
     * reads features lazily as they are iterated.
     */
    public SimpleFeatureSource getFeatureSource() throws IOException {
        List<SimpleFeature> features = read();
        return () -> () -> new SimpleFeatureIterator() {
            private final Iterator<SimpleFeature> it = features.iterator();

            public boolean hasNext() {
                return it.hasNext();
            }

            public SimpleFeature next() {
                return it.next();
            }

            public void close() {
            }
        };
    }

    private List<SimpleFeature> read() throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
        if (b.limit() < 100 || b.getInt(0) != 9994) {
            throw new IOException("Not a shapefile: " + shp);
        }
        byte[] dbf = sibling(".dbf"), prj = sibling(".prj");
        List<Map<String, Object>> rows = dbf == null ? null : attributes(dbf);
        CoordinateReferenceSystem crs = prj == null ? null : crs(new String(prj, StandardCharsets.UTF_8));
        List<SimpleFeature> features = new ArrayList<>();
        for (int pos = 100, i = 0; pos + 12 <= b.limit(); i++) {
            int length = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            b.order(ByteOrder.LITTLE_ENDIAN).position(pos + 8);
            Object geometry = geometry(b);
            Map<String, Object> row = rows == null || i >= rows.size() ? Map.of() : rows.get(i);
            if (row != null) {
                features.add(new Feature(typeName + "." + (i + 1), geometry, row, crs));
            }
            pos += 8 + length;
        }
        return features;
    }

    private byte[] sibling(String ext) throws IOException {
        File[] files = shp.getParentFile().listFiles((dir, name) -> name.equalsIgnoreCase(typeName + ext));
        return files == null || files.length == 0 ? null : Files.readAllBytes(files[0].toPath());
    }

    /**
     * This stub returns a GeoJSON-style map of a type name and nested coordinate lists, not a JTS
     * Geometry as GeoTools does, and it drops Z and M values.
     */
    private static Object geometry(ByteBuffer b) throws IOException {
        int type = b.getInt(), kind = type > 30 ? -1 : type % 10;
        if (type == 0) {
            return null;
        }
        if (kind == 1) {
            return geo("Point", point(b, b.position()));
        }
        if (kind != 3 && kind != 5 && kind != 8) {
            throw new IOException("Unsupported shape type " + type);
        }
        b.position(b.position() + 32);
        int parts = kind == 8 ? 1 : b.getInt(), points = b.getInt(), at = b.position(), first = at + (kind == 8 ? 0 : 4 * parts);
        List<Object> lines = new ArrayList<>();
        for (int i = 0; i < parts; i++) {
            int from = kind == 8 ? 0 : b.getInt(at + 4 * i), to = i + 1 < parts ? b.getInt(at + 4 * i + 4) : points;
            List<Object> line = new ArrayList<>();
            for (int j = from; j < to; j++) {
                line.add(point(b, first + 16 * j));
            }
            lines.add(line);
        }
        if (kind != 5) {
            return kind == 8 ? geo("MultiPoint", lines.get(0)) : lines.size() == 1 ? geo("LineString", lines.get(0)) : geo("MultiLineString", lines);
        }
        List<List<Object>> polygons = new ArrayList<>();
        for (Object ring : lines) {
            if (polygons.isEmpty() || area((List<?>) ring) <= 0) {
                polygons.add(new ArrayList<>());
            }
            polygons.get(polygons.size() - 1).add(ring);
        }
        return polygons.size() == 1 ? geo("Polygon", polygons.get(0)) : geo("MultiPolygon", polygons);
    }

    private static List<Double> point(ByteBuffer b, int at) {
        return List.of(b.getDouble(at), b.getDouble(at + 8));
    }

    private static double area(List<?> ring) {
        double sum = 0;
        for (int i = 0; i + 1 < ring.size(); i++) {
            List<?> p = (List<?>) ring.get(i), q = (List<?>) ring.get(i + 1);
            sum += (Double) p.get(0) * (Double) q.get(1) - (Double) q.get(0) * (Double) p.get(1);
        }
        return sum;
    }

    private static Map<String, Object> geo(String type, Object coordinates) {
        Map<String, Object> geometry = new LinkedHashMap<>();
        geometry.put("type", type);
        geometry.put("coordinates", coordinates);
        return geometry;
    }

    private List<Map<String, Object>> attributes(byte[] dbf) {
        ByteBuffer b = ByteBuffer.wrap(dbf).order(ByteOrder.LITTLE_ENDIAN);
        int count = b.getInt(4), header = b.getShort(8) & 0xFFFF, size = b.getShort(10) & 0xFFFF;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            int at = header + r * size;
            Map<String, Object> row = new LinkedHashMap<>();
            for (int f = 32, p = at + 1; f + 32 <= header && dbf[f] != 0x0D; f += 32) {
                int length = dbf[f + 16] & 0xFF;
                String name = new String(dbf, f, 11, charset).replaceFirst("\0.*", "").trim();
                row.put(name, value((char) dbf[f + 11], new String(dbf, p, length, charset).trim(), dbf[f + 17]));
                p += length;
            }
            rows.add(dbf[at] == '*' ? null : row);
        }
        return rows;
    }

    private static Object value(char type, String s, int decimals) {
        if (s.isEmpty() && type != 'C') {
            return null;
        }
        try {
            return switch (type) {
                case 'N', 'F' -> decimals == 0 && s.matches("[-+]?\\d{1,18}") ? (Object) Long.valueOf(s) : Double.valueOf(s);
                case 'L' -> "TtYy".indexOf(s.charAt(0)) >= 0 ? Boolean.TRUE : "FfNn".indexOf(s.charAt(0)) >= 0 ? Boolean.FALSE : null;
                // This stub gives 'D' fields as ISO text, where GeoTools gives a java.util.Date.
                case 'D' -> LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE).toString();
                default -> s;
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * This stub keeps only the WKT's first name and its top-level AUTHORITY, while GeoTools parses
     * the full WKT.
     */
    private static CoordinateReferenceSystem crs(String wkt) {
        Matcher name = NAME.matcher(wkt);
        if (!name.find()) {
            return null;
        }
        Set<ReferenceIdentifier> ids = Set.of();
        for (Matcher m = AUTHORITY.matcher(wkt); m.find(); ) {
            if (depth(wkt, m.start()) == 1) {
                ids = Set.of(new Id(m.group(1), m.group(2).trim()));
                break;
            }
        }
        return new Crs(new Id(null, name.group(1)), ids);
    }

    private static int depth(String s, int end) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < end; i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '[' || c == '(')) {
                depth++;
            } else if (!quoted && (c == ']' || c == ')')) {
                depth--;
            }
        }
        return depth;
    }

    private record Id(String getCodeSpace, String getCode) implements ReferenceIdentifier {
    }

    private record Crs(ReferenceIdentifier getName, Set<ReferenceIdentifier> getIdentifiers) implements CoordinateReferenceSystem {
    }

    private record Feature(String getID, Object getDefaultGeometry, Map<String, Object> getAttributeMap, CoordinateReferenceSystem getCoordinateReferenceSystem)
            implements SimpleFeature, GeometryAttribute, GeometryDescriptor {

        public GeometryAttribute getDefaultGeometryProperty() {
            return this;
        }

        public GeometryDescriptor getDescriptor() {
            return this;
        }
    }
}
