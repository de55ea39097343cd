/*
 * Stores files on local disk under a host-files folder beside an antu-web directory, found by
 * walking up from the process's working directory. connect computes that root into prePath, and
 * every do-method resolves its relative path against it through resolvePath, which rejects paths
 * that normalize to a location outside the root. close and the directory-change and
 * directory-delete operations only return a fixed result.
 */
package antu.tools.FileStore;

import antu.tools.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HostStore extends AtFileStore{
  String prePath = "";
  public HostStore(String server, int port, String userName, String password) {
    super(server, port, userName, password);
  }
  /**
   * Looks for an entry named antu-web in the given folder, then in each parent in turn; reaching
   * the filesystem root without a match throws.
   */
  private String findWebDir(File file) throws Exception{
    File[] listResult = file.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return dir.isDirectory() && name.equals("antu-web");
      }
    });
    if(listResult != null && listResult.length > 0){
      return listResult[0].getPath();
    }else{
      if(file.getParentFile() != null){
        return findWebDir(file.getParentFile());
      }
    }
    throw new Exception("文件夹路径不符合本地存储规范.请挂载antu-web文件夹");
  }
  private Path resolvePath(String relativePath) throws Exception {
    Path base = Paths.get(prePath).toAbsolutePath().normalize();
    // Normalizing removes . and .. segments before the prefix check, so "../x" resolves above the
    // root and is refused.
    Path target = Paths.get(prePath + relativePath).toAbsolutePath().normalize();
    if (!target.startsWith(base)) {
      throw new Exception("文件路径不符合本地存储规范");
    }
    return target;
  }
  @Override
  public void connect() throws Exception {
    String runPath = System.getProperty("user.dir");
    prePath = findWebDir(new File(runPath)) +"/host-files/";
  }

  @Override
  public void close() throws Exception {
  }

  @Override
  public String doUploadFile(String remotePath, byte[] input, String fileExt) throws Exception {
    // Creates the parent folders first: for "a/b/f.png" it creates a/b. For a name with no slash,
    // lastIndexOf gives -1, which is clamped to 0, so only the root itself is checked.
    doCreateDirectory(remotePath.substring(0,Math.max(0,remotePath.lastIndexOf("/"))));
    Files.write(resolvePath(remotePath),input);
    return "/host-files/" + remotePath;
  }

  @Override
  public boolean doDeleteFile(String remoteFilePath) throws Exception {
    File file = resolvePath(remoteFilePath).toFile();
    if(file.exists()){
      return file.delete();
    }
    // A file that is already absent counts as deleted.
    return true;
  }

  @Override
  public boolean doDeleteDirectory(String dirPath) throws Exception {
    return true;
  }

  @Override
  public InputStream doDownloadStream(String remoteFilePath) throws Exception {
    File file = resolvePath(remoteFilePath).toFile();
    downloadFileLength = file.length();
    return new FileInputStream(file);
  }

  @Override
  public byte[] doDownloadFile(String remoteFilePath) throws Exception {
    return Util.streamToByte(doDownloadStream(remoteFilePath));
  }

  @Override
  public boolean doCheckDirExist(String dirPath) {
    try {
      return resolvePath(dirPath).toFile().exists();
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public boolean doChangeDirectory(String remoteFoldPath) throws Exception {
    return false;
  }

  @Override
  public boolean doCreateDirectory(String remoteFoldPath) throws Exception {
    File file = resolvePath(remoteFoldPath).toFile();
    if(!file.exists()){
      return file.mkdirs();
    }
    return true;
  }
}
