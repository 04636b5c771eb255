// Stand-in for the host platform: a pair of values.
package kd.bos.algo.util;

public class Tuple2<T, U> {

    public final T t1;
    public final U t2;

    public Tuple2(T t1, U t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
