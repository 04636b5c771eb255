// Stand-in for the host platform: a list export has written its file.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {

    private File file;
    private String fileName;

    public ExportFileEvent(Object source, File file, String fileName) {
        super(source);
        this.file = file;
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }
}
