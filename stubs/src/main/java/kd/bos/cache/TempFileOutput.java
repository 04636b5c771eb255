// Stand-in for the host platform's TempFileOutput.
package kd.bos.cache;

public class TempFileOutput {
}
