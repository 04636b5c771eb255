// Stand-in for the host platform's GroupbyDataSet.
package kd.bos.algo;

public class GroupbyDataSet {
}
