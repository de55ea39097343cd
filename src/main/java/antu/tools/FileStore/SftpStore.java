/*
 * Implements the store contract over SFTP with JSch. connect opens an SSH session, authenticating
 * with a password or a private key file, and then opens an sftp channel; close disconnects the
 * channel and then the session. Failures in channel commands surface as exceptions, so most
 * do-methods return true whenever they complete.
 */
package antu.tools.FileStore;

import antu.tools.Util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SftpStore extends AtFileStore {
  private ChannelSftp sftp;
  private Session session;
  private String privateKey;
  public SftpStore(String server,int port, String userName ,String password) {
    super( server, port,  userName,password);
  }
  /**
   * Key-based variant: its argument order differs from the password constructor, the password is
   * null, and privateKey is a key file path handed to addIdentity.
   */
  public SftpStore(String server, String userName,int port,String privateKey) {
    super( server, port, userName, null);
    this.privateKey = privateKey;
  }

  public void connect() throws Exception{
    try {
      JSch jsch = new JSch();
      if(privateKey !=null){
        jsch.addIdentity(privateKey);
      }
      // StrictHostKeyChecking is set to yes below, so the server's key must already be listed in
      // this known_hosts file or session.connect fails.
      jsch.setKnownHosts("~/.ssh/known_hosts");

      session = jsch.getSession(userName, this.server, this.port);
      if(password !=null){
        session.setPassword(password);
      }

      Properties config = new Properties();
      config.put("StrictHostKeyChecking", "yes");
      session.setConfig(config);
      session.setTimeout(100000);
      session.connect();
      Channel channel = session.openChannel("sftp");
      channel.connect();
      sftp = (ChannelSftp) channel;
    }catch (JSchException e){
      // Only JSch errors are replaced with a login message; other exceptions pass through
      // unchanged.
      throw new Exception("登录FTP服务器失败,请检查![Server:" + this.server + "、User:" + userName);
    }
  }
  public void close(){
    if (sftp != null) {
      if (sftp.isConnected()) {
        sftp.disconnect();
      }
    }
    if (session != null) {
      if (session.isConnected()) {
        session.disconnect();
      }
    }
  }

  @Override
  public String doUploadFile(String remotePath, byte[] input, String fileExt) throws Exception {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
    try{
      // Same folder walk as the FTP store: for "a/b/x.jpg" it changes into a and b, creating any
      // folder that cd cannot enter, then puts x.jpg relative to the channel's current directory.
      String[] dirArray = remotePath.split("/");
      for(int i=0;i<dirArray.length-1;i++){
        if(dirArray[i] != null && !"".equals(dirArray[i])) {
          if (!doCheckDirExist(dirArray[i])) {
            doCreateDirectory(dirArray[i]);
            doChangeDirectory(dirArray[i]);
          }
        }
      }
      sftp.put(inputStream, dirArray[dirArray.length-1]);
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
  public InputStream doDownloadStream(String path) throws Exception {
    // stat throws for a missing path, so the size is known before the stream is opened.
    SftpATTRS  stats = sftp.stat(path);
    if(stats!= null){
      downloadFileLength = stats.getSize();
    }
    return sftp.get(path);
  }

  @Override
  public byte[] doDownloadFile(String path) throws Exception {
    return Util.streamToByte(doDownloadStream(path));
  }


  @Override
  public boolean doCheckDirExist(String dirPath) {
    try {
      // Success leaves the channel inside dirPath, which the upload walk depends on.
      sftp.cd(dirPath);
      return true;
    }catch (Exception ex){
      return false;
    }
  }

  @Override
  public boolean doCreateDirectory(String remoteDirName) throws Exception {
    sftp.mkdir(remoteDirName);
    return true;
  }

  @Override
  public boolean doDeleteDirectory(String remoteDirPath) throws Exception {
    sftp.rmdir(remoteDirPath);
    return true;
  }

  @Override
  public boolean doDeleteFile(String remoteFilePath) throws Exception {
    sftp.rm(remoteFilePath);
    return true;
  }

  @Override
  public boolean doChangeDirectory(String remoteFoldPath) throws Exception {
    sftp.cd(remoteFoldPath);
    return true;
  }

}
