// Stand-in for the host platform: an output opened on the temporary file store.
package kd.bos.cache;

public class TempFileOutput {
}
