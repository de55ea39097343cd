/*
 * Stores and fetches files through an HTTP document service. Uploads post a multipart form to a
 * documents endpoint under the configured index. Downloads take an index and id from the path and
 * read from a streams endpoint. Both send the same Basic credential, built once in the
 * constructor. Connecting, closing, deleting and directory operations make no request and report
 * success, so no call order is required.
 */
package antu.tools.FileStore;

import antu.tools.HttpRequestHelper;
import antu.tools.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.UriUtils;

public class YnStore extends AtFileStore {
    private String authorization;
    private String index;

    public YnStore(String server, int port, String index, String userName, String password) {
        super(server, port, userName, password);
        String auth = userName + ":" + password;

        // Base64 of "user:password", as the HTTP Basic scheme expects; getBytes uses the platform
        // default charset.
        authorization = new String(Base64.getEncoder().encode(auth.getBytes()));
        this.index = index;
    }

    @Override
    public void connect() throws Exception {

    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public String doUploadFile(String remotePath, byte[] input, String fileExt) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Basic " + authorization);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // A fresh random UUID names each upload, so sending the same bytes twice creates two
        // separate documents.
        String name = UUID.randomUUID().toString();
        parts.add("name", name);
        parts.add("filename", name + fileExt);
        // A plain ByteArrayResource has no filename, so this override gives the file part a
        // filename in its multipart header.
        ByteArrayResource arrayResource = new ByteArrayResource(input) {
            @Override
            public String getFilename() throws IllegalStateException {
                return name + fileExt;
            }
        };
        parts.add("file", arrayResource);
        String restUrl = this.server + ":" + this.port + "/documents/v1/" + this.index;
        // The helper's response text is returned as the result of the upload.
        return HttpRequestHelper.getInstance().sendHttp(restUrl, HttpMethod.POST, parts, headers);
    }


    @Override
    public boolean doDeleteFile(String remoteFilePath) throws Exception {
        // Makes no request and returns true, so the caller sees success while the document stays
        // on the server.
        return true;
    }

    @Override
    public boolean doDeleteDirectory(String dirPath) throws Exception {
        return true;
    }

    @Override
    public InputStream doDownloadStream(String remoteFilePath) throws Exception {
        InputStream inputStream = null;
        String restUrl = this.server + ":" + this.port + "/streams/v1";
        // the path begins with a JSON object holding _index and _id
        HashMap map = JSON.parseObject(remoteFilePath.substring(0, remoteFilePath.lastIndexOf("}") + 1), HashMap.class,
                Feature.DisableSpecialKeyDetect);
        // Only the text up to the last '}' is parsed. For example,
        // '{"_index":"a","_id":"7"}/x.pdf' leads to .../streams/v1/a/7/_stream/first. A path
        // without '}' passes an empty string to the parser.
        if (map == null || !map.containsKey("_index") || !map.containsKey("_id")) {
            throw new Exception("路径错误");
        }
        // Each value is encoded as a path segment, so a '/' or space in the index or id cannot
        // split the URL.
        restUrl += "/" + UriUtils.encodePathSegment(String.valueOf(map.get("_index")), "UTF-8")
                + "/" + UriUtils.encodePathSegment(String.valueOf(map.get("_id")), "UTF-8") + "/_stream/first";
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(restUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", "Basic " + authorization);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            // Inherited field; getContentLengthLong gives -1 when the Content-Length header is
            // absent.
            downloadFileLength = conn.getContentLengthLong();
            // The connection stays open behind this stream, and whoever receives the stream must
            // close it.
            inputStream = conn.getInputStream();
        } catch (Exception e) {
            throw e;
        }
        return inputStream;
    }

    @Override
    public byte[] doDownloadFile(String remoteFilePath) throws Exception {

        // Reads the whole download into memory.
        return Util.streamToByte(doDownloadStream(remoteFilePath));
    }

    @Override
    public boolean doCheckDirExist(String dirPath) {
        // Makes no request; true is returned for any path.
        return true;
    }

    @Override
    public boolean doChangeDirectory(String remoteFoldPath) throws Exception {
        return true;
    }

    @Override
    public boolean doCreateDirectory(String remoteFoldPath) throws Exception {
        return true;
    }


}
