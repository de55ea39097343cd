/*
 * Implements the store contract over FTP with Apache Commons Net. connect builds a new FTPClient
 * each time, logs in and switches to binary passive mode, and close logs out and disconnects. The
 * do-methods between them act on the client's current working directory, which uploads change as
 * they walk into the target folders.
 */
package antu.tools.FileStore;

import antu.SpringBootSettings;
import antu.tools.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpStore extends AtFileStore {

  private FTPClient ftp = null;

  public FtpStore(String server,int port,  String userName,String password) {
    super( server, port, userName, password);
  }

  public void connect() throws Exception{
    try {
      ftp = new FTPClient();
      // The control-channel encoding comes from the system.ftpEncoding setting and defaults to GBK
      // when that is unset or empty, so non-ASCII path names are sent in that charset.
      String encoding= SpringBootSettings.getValue("system.ftpEncoding");
      if( encoding==null || "".equals(encoding) ){
        encoding = "GBK";
      }
      ftp.setControlEncoding(encoding);
      ftp.setConnectTimeout(10000);
      ftp.connect(this.server, this.port);
      if (!ftp.login(userName, password)) {
        ftp.logout();
        throw new Exception("登录FTP服务器失败,请检查![Server:" +this.server + "、User:" + userName);
      }
      ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
      ftp.enterLocalPassiveMode();
      ftp.setBufferSize(1024);
      int replyCode = ftp.getReplyCode();
      // A failed login and a negative reply after setup both end in the catch, which disconnects,
      // clears the client and throws one connection error in place of the earlier message.
      if (!FTPReply.isPositiveCompletion(replyCode)) {
        this.close();
        throw new Exception("登录FTP服务器失败,请检查![Server:" +this.server + "、User:" + userName);
      }
    } catch (Exception e) {
      ftp.disconnect();
      ftp = null;
      throw new Exception("连接FTP服务器失败,请检查![Server:" +this.server + "、User:" + userName);
    }
  }
  public void close() throws Exception{
    try{
      // Returns quietly when connect never set a client or cleared it after a failure.
      if(ftp == null)return;
      if (ftp.isConnected()) {
        ftp.logout();
      }
      ftp.disconnect();
    }catch (Exception e){
      throw new Exception("关闭FTP服务出错!");
    }
  }

  @Override
  public String doUploadFile(String remotePath, byte[] input, String fileExt) throws Exception {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
    try{
      // Every segment but the last is a folder: for "a/b/x.jpg" it enters a, then b, creating each
      // one that cd cannot reach, and stores x.jpg in the folder it ends in. Empty segments from
      // leading or doubled slashes are skipped.
      String[] dirArray = remotePath.split("/");
      for(int i=0;i<dirArray.length-1;i++){
        if(dirArray[i] != null && !"".equals(dirArray[i])) {
          if (!doCheckDirExist(dirArray[i])) {
            doCreateDirectory(dirArray[i]);
            doChangeDirectory(dirArray[i]);
          }
        }
      }
      if (!ftp.storeFile(dirArray[dirArray.length-1], inputStream)) {
        throw new Exception("上传FTP文件失败![Server:" + this.server + "、Path:" + remotePath + "]" + ftp.getReplyString());
      }
      return remotePath;
    }catch (Exception ex){
      throw  ex;
    }finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  @Override
  public boolean doDeleteFile(String remoteFilePath) throws Exception {
    return ftp.deleteFile(remoteFilePath);
  }
  @Override
  public boolean doDeleteDirectory(String dirPath) throws Exception {
    return  ftp.removeDirectory(dirPath);
  }

  @Override
  public InputStream doDownloadStream(String remoteFilePath) throws Exception {
    FTPFile[] files = ftp.listFiles(remoteFilePath);
    // The size is recorded only when the listing returns exactly one regular file; otherwise
    // downloadFileLength keeps its earlier value.
    if(files.length==1 && files[0].isFile()){
      downloadFileLength = files[0].getSize();
    }
    return ftp.retrieveFileStream(remoteFilePath);
  }

  @Override
  public byte[] doDownloadFile(String remoteFilePath) throws Exception {
    InputStream inputStream = ftp.retrieveFileStream(remoteFilePath);
    return Util.streamToByte(inputStream);
  }

  @Override
  public boolean doCheckDirExist(String dirPath) {
    boolean flag = false;
    try {
      // A successful check also moves the working directory into dirPath, which doUploadFile
      // relies on.
      flag = ftp.changeWorkingDirectory(dirPath);
    }catch (Exception ex){
      flag = false;
    }
    return flag;
  }

  @Override
  public boolean doChangeDirectory(String remoteFoldPath) throws Exception {
    return ftp.changeWorkingDirectory(remoteFoldPath);
  }

  @Override
  public boolean doCreateDirectory(String remoteFoldPath) throws Exception {
    return ftp.makeDirectory(remoteFoldPath);
  }
}
