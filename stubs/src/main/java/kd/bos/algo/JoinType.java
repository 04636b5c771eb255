// Stand-in for the host platform: the kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
