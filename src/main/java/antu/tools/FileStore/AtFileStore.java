/*
 * Defines the common contract for file stores. Each public operation calls connect, delegates to a
 * protected do-method that a subclass implements, and calls close in a finally block, so the
 * connection is released even when the do-method throws. Server, port and credentials are fixed at
 * construction and shared with subclasses. The subclass's download code fills in
 * downloadFileLength so callers can read the size afterwards. downloadStream is the one operation
 * that does not close.
 */
package antu.tools.FileStore;

import antu.tools.Util;

import java.io.InputStream;

public abstract class AtFileStore {

  protected String server;
  protected String userName;
  protected String password;
  /**
   * Used when the constructor receives a port of zero or less; 21 is the standard FTP control
   * port.
   */
  protected int port = 21;
  //文件长度
  protected long downloadFileLength = 0;
  /**
   * Returns the size recorded by the most recent download on this instance, or 0 before any
   * download; some stores set it only when they can learn the size.
   */
  public long getDownloadFileLength(){
    return downloadFileLength;
  }
  public AtFileStore(String server,int port,  String userName,String password) {
    this.server = server;
    if(port > 0) {
      this.port = port;
    }
    this.userName = userName;
    this.password = password;
  }
  public abstract void connect() throws Exception ;
  public abstract void close() throws Exception ;
  public boolean checkDirExist(String dirPath) throws Exception {
    try {
      connect();
      return this.doCheckDirExist(dirPath);
    }catch (Exception ex){
      // Exceptions are rethrown unchanged, and the finally block still runs close.
      throw  ex;
    }finally {
      close();
    }
  }
  /**
   * 上传文件
   * @param input
   * @param remotePath
   * @throws Exception
   */
  public String uploadFile(byte[] input,String remotePath,String fileExt) throws Exception{
    try {
      connect();
      return doUploadFile(remotePath,input,fileExt);
    }catch (Exception ex){
      throw  ex;
    }finally {
      close();
    }
  }

  /**
   * 下载文件
   * @param remoteFilePath
   * @return
   * @throws Exception
   */
  public InputStream downloadStream(String remoteFilePath) throws Exception{
    // There is no finally here, because closing would cut off the stream before the caller reads
    // it, so the caller or downloadFile must call close afterwards.
    try {
      connect();
      return doDownloadStream(remoteFilePath);
    }catch (Exception ex){
      throw  ex;
    }
  }
  /**
   * 下载文件
   * @param remoteFilePath
   * @return
   * @throws Exception
   */
  public byte[] downloadFile(String remoteFilePath) throws Exception{
    try {
      // Reads the whole stream into memory, then the finally closes the connection that
      // downloadStream left open.
      return Util.streamToByte(downloadStream(remoteFilePath));
    }catch (Exception ex){
      throw ex;
    }finally {
      close();
    }
  }

  /**
   * 删除文件夹
   * @param remoteFoldPath
   * @throws Exception
   *
   */
  public boolean deleteDirectory(String remoteFoldPath) throws Exception{
    try {
      connect();
      return doDeleteDirectory(remoteFoldPath);
    }catch (Exception ex){
      throw  ex;
    }finally {
      close();
    }
  }
  public boolean deleteFile(String remoteFilePath) throws Exception{
    try {
      connect();
      return doDeleteFile(remoteFilePath);
    }catch (Exception ex){
      throw  ex;
    }finally {
      close();
    }
  }
  public boolean changeDirectory(String remoteFoldPath) throws Exception{
    try {
      connect();
      return doChangeDirectory(remoteFoldPath);
    }catch (Exception ex){
      throw  ex;
    }finally {
      close();
    }
  }
  public boolean createDirectory(String remoteFoldPath) throws Exception{
    try {
      connect();
      return doCreateDirectory(remoteFoldPath);
    }catch (Exception ex){
      throw  ex;
    }finally {
      close();
    }
  }

  protected abstract String doUploadFile(String remotePath,byte[] input,String fileExt) throws Exception;
  protected abstract byte[] doDownloadFile(String remoteFilePath) throws Exception;
  protected abstract InputStream doDownloadStream(String remoteFilePath) throws Exception;
  protected abstract boolean doDeleteDirectory(String remoteFoldPath) throws Exception;
  protected abstract boolean doDeleteFile(String remoteFilePath) throws Exception;
  protected abstract boolean doCheckDirExist(String dirPath) throws Exception;
  protected abstract boolean doChangeDirectory(String remoteFoldPath) throws Exception;
  protected abstract boolean doCreateDirectory(String remoteFoldPath) throws Exception;

}
