// Stand-in for the host platform's AbstractRow.
package kd.bos.algo.dataset;

public class AbstractRow {
}
