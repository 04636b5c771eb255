// Stand-in for the host platform's Algo.
package kd.bos.algo;

public class Algo {
}
