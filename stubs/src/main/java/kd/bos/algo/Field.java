// Stand-in for the host platform's Field.
package kd.bos.algo;

public class Field {
}
