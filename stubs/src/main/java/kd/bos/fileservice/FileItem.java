// Stand-in for the host platform's FileItem.
package kd.bos.fileservice;

public class FileItem {
}
