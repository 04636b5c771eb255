// Stand-in for the host platform: builds the storage path of an exported file.
package kd.bos.util;

public class FileNameUtils {

    public static String getExportFileName(String tenantId, String accountId, String appId, String uuid, String fileName) {
        return tenantId + "/" + accountId + "/" + appId + "/" + uuid + "/" + fileName;
    }
}
