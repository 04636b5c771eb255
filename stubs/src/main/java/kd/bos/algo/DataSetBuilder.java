// Stand-in for the host platform's DataSetBuilder.
package kd.bos.algo;

public class DataSetBuilder {
}
