/*
 * Maps a store type to a concrete store. FastDFS and YnStore receive ngixPort as given, while
 * MinIO receives it as its bucket name. A type matching no case falls back to an FTP store, and a
 * null type throws NullPointerException at the switch.
 */
package antu.tools.FileStore;

public class AtFileStoreFactory {
  public static AtFileStore getFileStore(String server, int port, String ngixPort, String userName, String password, AtFileStoreType fileStoreType){
    switch (fileStoreType){
      case fastdfs :
        return new FastdfsStore( server,  port,  ngixPort,  userName,  password);
      case ftp:
        return new FtpStore( server,  port,    userName,  password);
      case sftp:
        return new SftpStore( server,  port,  userName,  password);
      case ynStore:
        return new YnStore(server,port,ngixPort,userName,password);
      case hostStore:
        return new HostStore(server,port,userName,password);
      case minioStore:
        return new MinioStore(server,port,ngixPort,userName,password);
    }
    return new FtpStore( server,  port,  userName,  password);
  }
}
