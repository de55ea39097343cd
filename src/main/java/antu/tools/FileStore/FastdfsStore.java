/*
 * Adapts the FastDFS client to the store contract: connect and close do nothing, and uploads,
 * deletes and downloads go through the shared FastDfsClient instance using a tracker list built in
 * the constructor. The directory operations return true without contacting any server.
 */
package antu.tools.FileStore;

import antu.fdfs.FastDfsClient;
import antu.tools.OutParms;

import java.io.InputStream;

public class FastdfsStore extends AtFileStore{
  private String trackerServer;
  private String ngixPort = "8888";
  public FastdfsStore(String server, int port, String ngixPort, String userName, String password) {
    super(server, port, userName, password);
    // Appends the port to every comma-separated host, so "hostA,hostB" with port 2000 becomes
    // "hostA:2000,hostB:2000"; with an empty server or a port of zero or less, trackerServer stays
    // null.
    if(server != null && !server.equals("") && port > 0) {
      String[] serverArray = server.split(",");
      for (int i = 0; i < serverArray.length; i++) {
        serverArray[i] = serverArray[i] + ":" + port;
      }
      trackerServer = String.join(",",serverArray);
    }
    // Replaces the "8888" default even when the argument is null.
    this.ngixPort = ngixPort;
  }

  @Override
  public void connect() throws Exception {

  }

  @Override
  public void close() throws Exception {

  }

  @Override
  public String doUploadFile(String remotePath, byte[] input, String fileExt) throws Exception {
    return FastDfsClient.getInstance().upload(input,fileExt,trackerServer);
  }

  @Override
  public boolean doDeleteFile(String remoteFilePath) throws Exception {
    // The client reports success as 0; any other result maps to false.
    return FastDfsClient.getInstance().delete(remoteFilePath,trackerServer) == 0;
  }

  @Override
  public boolean doDeleteDirectory(String dirPath) throws Exception {
    return true;
  }

  @Override
  public InputStream doDownloadStream(String remoteFilePath) throws Exception {
    OutParms outParms = new OutParms();
    InputStream is = FastDfsClient.getInstance().downloadStream(remoteFilePath, trackerServer, ngixPort, password,outParms);
    // The client returns the file length through the OutParms holder, which is kept for
    // getDownloadFileLength.
    this.downloadFileLength = outParms.getLength();
    return is;
  }

  @Override
  public byte[] doDownloadFile(String remoteFilePath) throws Exception {
    return FastDfsClient.getInstance().download(remoteFilePath, trackerServer, ngixPort, password);
  }

  @Override
  public boolean doCheckDirExist(String dirPath) {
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
