// Stand-in for the host platform's Row.
package kd.bos.algo;

public interface Row {
}
