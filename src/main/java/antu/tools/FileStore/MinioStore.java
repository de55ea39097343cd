/*
 * Adapts a MinIO client to the store contract, keeping all objects in the single bucket given at
 * construction. The client is built once in the constructor over plain HTTP, since secure is
 * false. connect and close therefore do nothing, and the directory operations return true without
 * contacting the server, since objects are addressed by their full key.
 */
package antu.tools.FileStore;

import antu.MimeHelper;
import antu.tools.Util;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MinioStore extends AtFileStore{
  private String bucket;
  private MinioClient minioClient;
  public MinioStore(String server, int port, String bucket, String userName, String password) {
    super(server, port, userName, password);
    this.bucket = bucket;
    minioClient = MinioClient.builder()
            .endpoint(this.server,this.port, false)
            .credentials(this.userName, this.password)
            .build();

  }

  @Override
  public void connect() throws Exception {

  }

  @Override
  public void close() throws Exception {

  }

  @Override
  public String doUploadFile(String remotePath, byte[] input, String fileExt) throws Exception {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
    try{
      // Creates the bucket on the first upload if it does not exist yet.
      boolean isExist = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
      if(!isExist) {
        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
      }
      // The stream length comes from the array, and 5 MiB is the part size used if the upload is
      // split into parts; the content type is looked up from the file extension.
      minioClient.putObject(PutObjectArgs.builder().bucket(bucket).stream(
                      inputStream, input.length, 5 * 1024 * 1024)
              .object(remotePath).contentType(MimeHelper.getMimeType(fileExt)).build());
      return remotePath;
    }catch (Exception ex){
      ex.printStackTrace();
      throw  ex;
    }finally {
      if(inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
    }
  }

  @Override
  public boolean doDeleteFile(String remoteFilePath) throws Exception {
    minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(remoteFilePath).build());
    // Returns true whenever removeObject does not throw; a failure surfaces as the client's
    // exception.
    return true;
  }

  @Override
  public boolean doDeleteDirectory(String dirPath) throws Exception {
    return true;
  }

  @Override
  public InputStream doDownloadStream(String remoteFilePath) throws Exception {
    // statObject fetches the object's metadata first to record its size, and it throws for a
    // missing object before any download starts.
    StatObjectResponse statObjectResponse = minioClient.statObject(StatObjectArgs.builder().bucket(this.bucket).object(remoteFilePath).build());
    if(statObjectResponse!=null){
      downloadFileLength=statObjectResponse.size();
    }
    return minioClient.getObject(GetObjectArgs.builder().bucket(this.bucket).object(remoteFilePath).build());
  }

  @Override
  public byte[] doDownloadFile(String remoteFilePath) throws Exception {
    return Util.streamToByte(doDownloadStream(remoteFilePath));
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
