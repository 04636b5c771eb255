// Stand-in for the host platform's FileServiceFactory.
package kd.bos.fileservice;

public class FileServiceFactory {
}
