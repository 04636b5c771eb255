// Stand-in for the host platform's RowMetaFactory.
package kd.bos.algo;

public class RowMetaFactory {
}
