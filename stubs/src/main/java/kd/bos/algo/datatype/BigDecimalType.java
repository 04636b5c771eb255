// Stand-in for the host platform's BigDecimalType.
package kd.bos.algo.datatype;

public class BigDecimalType {
}
