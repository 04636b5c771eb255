// Stand-in for the host platform's JoinType.
package kd.bos.algo;

public class JoinType {
}
