// Stand-in for the host platform's DataType.
package kd.bos.algo;

public class DataType {
}
