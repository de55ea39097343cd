/*
 * Builds a two-point shapefile in memory and checks the GeoJSON that GeoUtil produces from it,
 * zipped or bare. `shp` writes the .shp or, with shx true, the .shx index; `dbf` writes a
 * two-field attribute table with GBK names; `zip` bundles these with a .cpg naming GBK and a WGS
 * 84 .prj. Only the zipped form yields properties and a crs; the bare .shp gives geometry alone,
 * and bytes that are not a shapefile give an empty string.
 */
package antu.tools;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class GeoUtilTest {

    private static final String[] NAMES = {"北京", "上海"};

    private static byte[] shp(boolean shx) {
        // A header of 100 bytes plus two records: .shp records are 8 + 20 bytes (156 total), .shx
        // entries 8 bytes (116 total).
        ByteBuffer b = ByteBuffer.allocate(shx ? 116 : 156);
        // Shapefile header: file code 9994 and length in 16-bit words at 24 are big-endian;
        // version 1000 and shape type 1 (point) at 28 and 32 are little-endian.
        b.putInt(9994).putInt(24, b.capacity() / 2).order(LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 1).position(100);
        for (int i = 0; i < 2; i++) {
            // In .shx each entry is the record offset in words, 50 and 64 (bytes 100 and 128); in
            // .shp it is the record number. Both give content length 10 words.
            b.order(BIG_ENDIAN).putInt(shx ? 50 + 14 * i : i + 1).putInt(10).order(LITTLE_ENDIAN);
            if (!shx) {
                // Point content: type 1 then x and y as doubles, 20 bytes.
                b.putInt(1).putDouble(116.5 + i).putDouble(39.25 - i);
            }
        }
        return b.array();
    }

    private static byte[] dbf() throws Exception {
        // dBase header: version 3, two records, header length 97 (32 + two 32-byte field
        // descriptors + terminator) and record length 16 (deletion flag + 10 + 5).
        ByteBuffer d = ByteBuffer.allocate(130).order(LITTLE_ENDIAN).put((byte) 3).putInt(4, 2).putShort(8, (short) 97).putShort(10, (short) 16);
        d.put(32, "NAME".getBytes()).put(43, (byte) 'C').put(48, (byte) 10);
        d.put(64, "NUM".getBytes()).put(75, (byte) 'N').put(80, (byte) 5).put(96, (byte) 13).position(97);
        for (int i = 0; i < 2; i++) {
            // Each record: a blank deletion flag, the GBK name zero-padded to 10 bytes, then "
            // 42" or "   43" for the 5-wide number.
            d.put((byte) ' ').put(Arrays.copyOf(NAMES[i].getBytes("GBK"), 10)).put(("   4" + (2 + i)).getBytes());
        }
        // Ends at 97 + 2 × 16 = 129 with the end-of-file marker, filling all 130 bytes.
        return d.put((byte) 26).array();
    }

    private static byte[] zip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : Map.of("a.shp", shp(false), "a.shx", shp(true), "a.dbf", dbf(), "a.cpg", "GBK".getBytes(),
                    "a.prj", "GEOGCS[\"WGS 84\",DATUM[\"D\",AUTHORITY[\"EPSG\",\"6326\"]],AUTHORITY[\"EPSG\",\"4326\"]]".getBytes()).entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return out.toByteArray();
    }

    @Test
    void readsZippedOrBareShapefilesOnly() throws Exception {
        assertEquals("", GeoUtil.getGeojsonFromShp("not a shapefile".getBytes(), "UTF-8"));
        for (boolean zipped : new boolean[] {true, false}) {
            // UTF-8 is passed, yet the zipped names must come out right, so the .cpg's GBK has to
            // be used.
            JSONArray features = JSONArray.parseArray(GeoUtil.getGeojsonFromShp(zipped ? zip() : shp(false), "UTF-8"));
            assertEquals(2, features.size());
            for (int i = 0; i < 2; i++) {
                JSONObject f = features.getJSONObject(i), g = f.getJSONObject("geometry"), crs = f.getJSONObject("crs");
                assertEquals("Point[" + (116.5 + i) + "," + (39.25 - i) + "]", g.getString("type") + g.get("coordinates"));
                // Without the .dbf the bare .shp gives empty properties.
                assertEquals(zipped ? Map.of("NAME", NAMES[i], "NUM", 42 + i) : Map.of(), f.getJSONObject("properties"));
                assertEquals(zipped ? Map.of("name", "WGS 84", "authority", "EPSG:4326") : null, crs == null ? null : crs.get("properties"));
            }
        }
    }
}
