/*
 * Gives the program one shared FastDFS client that uploads and deletes files over the tracker and
 * storage protocol and downloads them over plain HTTP through a proxy port. The private
 * constructor runs once, when the class loads. It copies the fastdfs.* settings into ClientGlobal
 * and keeps a default tracker list, proxy port and secret key. Each method falls back to these
 * defaults when its own argument is null or empty. Upload and delete build a fresh TrackerGroup
 * from the tracker string on every call, ask the tracker for a storage server and then close both
 * connections. Every download overload funnels into downloadStream, which builds the URL, signs it
 * through getSecretPath when a key is set and opens an HttpURLConnection.
 */
package antu.fdfs;

import antu.SpringUtil;
import antu.runtime.ParmsHandler;
import antu.tools.OutParms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;

/**
 * fastdfs 客户端，提供文件上传、下载、删除等功能
 */
public class FastDfsClient {
    /**
     * Created during class initialisation, so the settings lookup in the constructor runs the
     * first time any member of the class is used, and every caller shares the defaults it reads.
     */
    private static FastDfsClient instance = new FastDfsClient(); //单例模式
    /**
     * Comma-separated host:port list from fastdfs.tracker_servers. It stays null if that key is
     * missing or the constructor fails, and then upload and delete fail when they parse it.
     */
    private String defaultTrackers; //配置文件中的默认trackers

    public static FastDfsClient getInstance() {
        return instance;
    }

    /**
     * Field initialisers run before the constructor body, so this value is in place first and is
     * replaced only when fastdfs.ngix_port is configured.
     */
    private String defaultNgix = "8888"; //默认的ngix代理服务端口
    /**
     * Stays null unless fastdfs.secret_key is set; while it is null, getSecretPath returns URLs
     * unsigned.
     */
    private String defaultSecretKey; //默认的访问秘钥

    /**
     * 私有构造函数，读取配置文件参数
     */
    private FastDfsClient() {
        try {
            Map<String, String> map = SpringUtil.getSpringBootSettings().getAll();
            // The full settings map is also published to ParmsHandler under the name FastDfs,
            // before the fastdfs.* subset is filtered out.
            ParmsHandler.setValue("FastDfs", map);
            Properties props = new Properties();
            for(Map.Entry<String, String> entry : map.entrySet()) {
                // Only keys with the fastdfs. prefix are passed on, and they keep their full
                // prefixed names in the Properties given to ClientGlobal.initByProperties.
                if (entry.getKey().toString().startsWith("fastdfs."))
                    props.put(entry.getKey(), entry.getValue());
            }
            ClientGlobal.initByProperties(props);
            defaultTrackers = props.getProperty("fastdfs.tracker_servers");
            if (props.containsKey("fastdfs.ngix_port"))
                defaultNgix = props.getProperty("fastdfs.ngix_port");
            if (props.containsKey("fastdfs.secret_key"))
                defaultSecretKey = props.getProperty("fastdfs.secret_key");
        } catch (Exception ex) {
            // A failure here is only printed. The singleton is still created, with whatever
            // defaults had been set before the error.
            ex.printStackTrace();
        }
    }
    
    /**
     * Parses "hostA:22122, hostB:22122" into two socket addresses, trimming each entry around the
     * comma and the colon. An entry without a port throws ArrayIndexOutOfBoundsException and a
     * non-numeric port throws NumberFormatException. Upload and delete call this before their try
     * blocks, so those errors reach the caller.
     */
    private TrackerGroup createTrackerGroup(String trackerServers) {
        List<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
        String[] arrTracker = trackerServers.trim().split(",");
        for (String tracker : arrTracker) {
            String[] arrTmp = tracker.trim().split(":");
            String host = arrTmp[0].trim();
            int port = Integer.parseInt(arrTmp[1].trim());
            list.add(new InetSocketAddress(host, port));
        }
        InetSocketAddress[] trackerAddresses = list.toArray(new InetSocketAddress[list.size()]);
        return new TrackerGroup(trackerAddresses);
    }

    /**
     * 上传文件
     * 
     * @param fileBuff 文件内容数组
     * @param fileExt 文件扩展名
     * @return 上传文件的路径
     */
    public String upload(byte[] fileBuff, String fileExt) {
        return upload(fileBuff, fileExt, null);
    }
    
    /**
     * 上传文件
     * 
     * @param fileBuff 文件内容数组
     * @param fileExt 文件扩展名
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @return 上传文件的路径
     */
    public String upload(byte[] fileBuff, String fileExt, String trackerServers) {
        // Every dot is removed, so ".jpg" becomes "jpg". A null extension throws here, before any
        // connection is made.
        fileExt = fileExt.replaceAll("\\.", "");
        if (trackerServers == null || trackerServers.equals("")) trackerServers = defaultTrackers;
        // A new TrackerGroup is built on each call, so the trackerServers argument can point at a
        // different cluster from the configured one.
        TrackerClient trackerClient = new TrackerClient(createTrackerGroup(trackerServers));
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        try {
            trackerServer = trackerClient.getConnection();
            storageServer = trackerClient.getStoreStorage(trackerServer);
            StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
            // upload_file1 returns the combined group/remote-file ID. That ID is the path that the
            // download and delete methods accept, and no metadata is stored with the file.
            String result = storageClient.upload_file1(fileBuff, fileExt, null);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Failure is signalled by an empty string rather than null.
            return "";
        } finally {
            // Both connections are closed whether or not the upload succeeded. An error while
            // closing is only printed and does not change the returned value.
            try {
                trackerServer.close();
                storageServer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 下载FastDfs上文件
     * 
     * @param path 完整的GroupName/Remotefilename组合或完整的url路径
     * @return 文件内容的数组
     */
    public byte[] download(String path) {
        return download(path, null, null);
    }

    /**
     * 下载FastDfs上文件
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @return 文件内容的数组
     */
    public byte[] download(String path, String trackerServers) {
        return download(path, trackerServers, null);
    }

    /**
     * 下载FastDfs上文件
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @param ngixPort nginx代理服务端口号
     * @return 文件内容的数组
     */
    public byte[] download(String path, String trackerServers, String ngixPort) {
        return download(path, trackerServers, ngixPort, null);
    }
    
    /**
     * 下载FastDfs上文件，并产生文件流
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @return 文件流
     */
    public InputStream downloadStream(String path) {
        return downloadStream(path, null, null);
    }

    /**
     * 下载FastDfs上文件，并产生文件流
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @return 文件流
     */
    public InputStream downloadStream(String path, String trackerServers) {
        return downloadStream(path, trackerServers, null);
    }

    /**
     * 下载FastDfs上文件，并产生文件流
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @param ngixPort nginx代理服务端口号
     * @return 文件流
     */
    public InputStream downloadStream(String path, String trackerServers, String ngixPort) {
        return downloadStream(path, trackerServers, ngixPort, null);
    }
    
    /**
     * 下载FastDfs上文件，并产生文件流
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @param ngixPort nginx代理服务端口号
     * @param secretKey 访问秘钥
     * @param outParms 用于获取文件大小等
     * @return 文件流
     */
    public InputStream downloadStream(String path, String trackerServers, String ngixPort, String secretKey, OutParms outParms) {
        HttpURLConnection conn = null;
        try {
            // Each null or empty argument falls back to the default that the constructor loaded.
            if (secretKey == null || secretKey.equals("")) secretKey = defaultSecretKey;
            if (trackerServers == null || trackerServers.equals("")) trackerServers = defaultTrackers;
            if (ngixPort == null || ngixPort.equals("")) ngixPort = defaultNgix;
            String urlStr = "";
            if (path.startsWith("http"))
                urlStr = path;
            else
                urlStr = "http://" + trackerServers.split(":")[0] + ":" + ngixPort + "/" + path;         
            // Signing runs on the finished URL, because getSecretPath finds the file ID by
            // splitting the whole string at its groupN/ segment.
            urlStr = getSecretPath(secretKey, urlStr);
            URL url = new URL(urlStr);
    	    conn = (HttpURLConnection)url.openConnection();  
    	    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");    	
    	    // Reading the content length opens the connection. The value is -1 when the server
    	    // sends no length.
    	    if(outParms != null) outParms.setLength(conn.getContentLengthLong());
    	    // The caller owns the returned stream and must close it; on this path the connection
    	    // is not disconnected.
    	    InputStream inputStream = conn.getInputStream();
            return inputStream;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the connection is dropped and null is returned instead of an exception.
            if (conn != null) conn.disconnect();
            return null;
        }
    }
    
    /**
     * 下载FastDfs上文件，并产生文件流
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @param ngixPort nginx代理服务端口号
     * @param secretKey 访问秘钥
     * @return 文件流
     */
    public InputStream downloadStream(String path, String trackerServers, String ngixPort, String secretKey) {
        return downloadStream(path, trackerServers, ngixPort, secretKey, null);
    }

    /**
     * 下载FastDfs上文件
     * 
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @param ngixPort nginx代理服务端口号
     * @param secretKey 访问秘钥
     * @return 文件内容的数组
     */
    public byte[] download(String path, String trackerServers, String ngixPort, String secretKey) {
    	// Reads the whole stream into memory in 1024-byte chunks. If downloadStream returned null,
    	// the first read throws; that is caught and turned into a null result, so callers get null
    	// for any failure.
    	InputStream inputStream = null;
        try {
        	inputStream = downloadStream(path, trackerServers, ngixPort, secretKey);
        	byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                // The stream is closed here because downloadStream hands ownership of it to its
                // caller.
                if (inputStream != null) inputStream.close();          
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    
    /**
     * 删除FastDfs上的文件
     * 
     * @param path 完整的GroupName/Remotefilename组合
     * @return 0表示成功，否则失败
     */
    public int delete(String path) {
        return delete(path, null);
    }
    
    /**
     * 删除FastDfs上的文件
     * 
     * @param path 完整的GroupName/Remotefilename组合
     * @param trackerServers tracker的服务器地址，当为null时，自动读取默认的配置
     * @return 0表示成功，否则失败
     */
    public int delete(String path, String trackerServers) {
        if (trackerServers == null || trackerServers.equals("")) trackerServers = defaultTrackers;
        TrackerClient trackerClient = new TrackerClient(createTrackerGroup(trackerServers));
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        try {
            trackerServer = trackerClient.getConnection();
            // Unlike upload, the storage server is found from the file ID itself, so path must be
            // the group/remote-file ID and not a URL.
            storageServer = trackerClient.getFetchStorage1(trackerServer, path);
            StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
            // delete_file1 returns 0 on success and a nonzero code otherwise; the -1 below is used
            // for exceptions.
            int result = storageClient.delete_file1(path);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                trackerServer.close();
                storageServer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * 拼凑访问反向代理的url地址
     * @param secretKey 访问秘钥
     * @param path 完整的GroupName/Remotefilename组合或者完整的Url路径
     * @return 最终的访问URL
     */
    public String getSecretPath(String secretKey, String path) {
        if (secretKey == null || secretKey.equals("")) return path;
        String fid = path.split("group[0-9]+\\/")[1];
        // Seconds since the epoch, cast to int. The same ts goes into the token and is sent as the
        // ts parameter, so the two always match.
        int ts = (int) (System.currentTimeMillis() / 1000);
        String token = "";
        try {
            token = ProtoCommon.getToken(fid, ts, secretKey);
        } catch (Exception e) {
            // If token generation fails, the URL is still built, with an empty token parameter.
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        // The parameters are appended after a question mark, so path must not already carry a
        // query string.
        sb.append("?token=").append(token);
        sb.append("&ts=").append(ts);
        return sb.toString();
    }
}
