// Stand-in for the host platform's Tuple.
package kd.bos.dataentity;

public interface Tuple<T, U> {
}
