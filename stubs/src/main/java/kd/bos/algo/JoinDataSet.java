// Stand-in for the host platform's JoinDataSet.
package kd.bos.algo;

public class JoinDataSet {
}
