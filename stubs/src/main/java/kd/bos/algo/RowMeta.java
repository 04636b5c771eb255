// Stand-in for the host platform's RowMeta.
package kd.bos.algo;

public class RowMeta {
}
