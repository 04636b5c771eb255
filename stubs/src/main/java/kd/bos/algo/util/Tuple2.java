// Stand-in for the host platform's Tuple2.
package kd.bos.algo.util;

public class Tuple2<T, U> {
}
