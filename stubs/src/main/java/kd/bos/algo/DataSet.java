// Stand-in for the host platform's DataSet.
package kd.bos.algo;

public class DataSet {
}
