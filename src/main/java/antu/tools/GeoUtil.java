/*
 * Turns shapefile upload bytes, zipped or a bare .shp, into one GeoJSON array string of features.
 * getGeojsonFromShp unpacks the bytes into a fresh temporary folder, then repeatedly finds a .shp
 * with findFile, reads its features with GeoTools, converts each to GeoJSON, deletes that .shp and
 * searches again until none remain. A .cpg found anywhere in the folder supplies the charset for
 * every shapefile. The folder is removed afterwards whether or not conversion succeeded.
 */
package antu.tools;

import antu.log.AtLogManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.UUID;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geojson.feature.FeatureJSON;
import org.geotools.geojson.geom.GeometryJSON;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeoUtil {

    /**
     * 获取该文件夹下边的shp文件
     */
    private static String findShp(File dir) {
         return findFile(dir,"shp");
    }
    //查找编码设置，人为在压缩包中用cpg文件指定
    public static String getCharset(File dir){
        // Returns the first line of the first .cpg found, or an empty string when there is none or
        // it cannot be read; an empty .cpg yields null.
        String cpgPath = findFile(dir,"cpg");
        if(!"".equals(cpgPath)) {
            FileInputStream fis = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(new File(cpgPath));
                br = new BufferedReader(new InputStreamReader(fis));
                return br.readLine();
            }catch (Exception ex){
                ex.printStackTrace();
            }finally {
                try {
                    if (fis != null)
                        fis.close();
                    if (br != null)
                        br.close();
                }catch (Exception ex){
                }
            }
        }
        return "";
    }

    //查找文件
    private static String findFile(File dir,String ext) {
        // Depth-first search returning the path of the first file with the given extension,
        // compared case-insensitively, or an empty string; dir must be an existing directory. A
        // name without a dot is compared whole, so a file named shp matches ext shp.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                String found = findFile(file,ext);
                if (!"".equals(found)) {
                    return found;
                }
                continue;
            }
            String fName = file.getName();
            if (fName.substring(fName.lastIndexOf(".") + 1).toLowerCase().equals(ext.toLowerCase())) {
                return file.getPath();
            }
        }
        return "";
    }
    /**
     * 解析shp文件的geojson
     * @param content  文件内容
     * @param charset  字符集
     */
    public static String getGeojsonFromShp(byte[] content, String charset) {
        ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory();
        JSONArray jsonArray = new JSONArray();
        File file = null;
        try {
            // A random folder name keeps separate calls from sharing files.
            String dirName = UUID.randomUUID().toString();
            String tempDir = System.getProperty("java.io.tmpdir");
            AtLogManager.getInstance().consoleDebug(tempDir);
            file = new File(tempDir + "/" + dirName);
            file.mkdir();
            //解压zip包，不是压缩包则直接保存为shp文件
            if (!ZipUtil.unZip(content, tempDir + "/" + dirName) || file.list().length == 0) {
                FileOutputStream fileOutputStream = new FileOutputStream(tempDir + "/" + dirName + "/" + dirName + ".shp");
                fileOutputStream.write(content);
                fileOutputStream.close();
            }
            String shpPath = GeoUtil.findShp(file);
            // Each pass deletes the .shp it read, which lets findShp move on to the next one and
            // ends the loop.
            while (!"".equals(shpPath)) {
                // GeometryJSON(20) writes coordinates with up to 20 decimals.
                FeatureJSON fjson = new FeatureJSON(new GeometryJSON(20));
                //输出坐标参考系统
                fjson.setEncodeFeatureCRS(true);
                ShapefileDataStore sds = (ShapefileDataStore) dataStoreFactory.createDataStore(new File(shpPath).toURI().toURL());
                // The .cpg charset, when present, overrides the argument; a null or unknown name
                // makes Charset.forName throw and the whole call returns an empty string.
                String charsetInside = GeoUtil.getCharset(file);
                if(charsetInside!=null&&!"".equals(charsetInside))
                    charset = charsetInside;
                sds.setCharset(Charset.forName(charset));
                SimpleFeatureSource featureSource = sds.getFeatureSource();
                SimpleFeatureIterator iterator = featureSource.getFeatures().features();
                while (iterator.hasNext()) {
                    SimpleFeature feature = iterator.next();
                    StringWriter writer = new StringWriter();
                    fjson.writeFeature(feature, writer);
                    JSONObject jsonObject = JSONObject.parseObject(writer.toString());
                    JSONObject crs = jsonObject.getJSONObject("crs");
                    // The crs block gets the geometry CRS name and, from the first identifier in
                    // the EPSG code space, an authority of the form EPSG:<code>.
                    if(crs!=null){
                        CoordinateReferenceSystem coordinateReferenceSystem = feature.getDefaultGeometryProperty().getDescriptor().getCoordinateReferenceSystem();
                        if(coordinateReferenceSystem!=null){
                            JSONObject prop = crs.getJSONObject("properties");
                            //CODE
                            prop.put("name",coordinateReferenceSystem.getName().getCode());
                            for(ReferenceIdentifier it : coordinateReferenceSystem.getIdentifiers()){
                                if("EPSG".equals(it.getCodeSpace())) {
                                    prop.put("authority", "EPSG:" + it.getCode());
                                    break;
                                }
                            }
                        }
                    }
                    jsonArray.add(jsonObject);
                }
                // Iterator and store are released before the .shp is deleted.
                iterator.close();
                sds.dispose();
                new File(shpPath).delete();
                //继续找文件
                shpPath = GeoUtil.findShp(file);
            }
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards features already collected and returns an empty string.
            return "";
        } finally {
            if (file != null) Util.DeleteFolder(file.getPath());
        }
    }
}
