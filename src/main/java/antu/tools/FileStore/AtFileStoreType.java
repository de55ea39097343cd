/*
 * Enumerates the supported store kinds, each with a one-digit string code used for lookup.
 */
package antu.tools.FileStore;

public enum AtFileStoreType {
  fastdfs("0"), ftp("1"),sftp("2"),ynStore("3"),minioStore("4"), hostStore("5");

  private final String typeCode;

  AtFileStoreType(String typeCode) {
    this.typeCode = typeCode;
  }

  public String getTypeCode() {
    return typeCode;
  }

  /**
   * Returns null for an unknown code; a null code throws NullPointerException in the string
   * switch.
   */
  public static AtFileStoreType getEnum(String typeCode) {
    switch (typeCode){
      case "0":return fastdfs;
      case "1":return ftp;
      case "2":return sftp;
      case "3":return ynStore;
      case "4":return minioStore;
      case "5":return hostStore;
    }
    return null;
  }
}
