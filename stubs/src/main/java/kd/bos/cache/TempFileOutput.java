// Stand-in for the host platform: an output opened on the temporary file store.
package kd.bos.cache;

public class TempFileOutput {

    private final String filename;

    public TempFileOutput(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
