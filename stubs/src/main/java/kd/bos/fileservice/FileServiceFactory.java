// Stand-in for the host platform: hands out the in-memory attachment file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
