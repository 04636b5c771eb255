// Stand-in for the host platform's RowFactory.
package kd.bos.algo.dataset;

public class RowFactory {
}
