// Stand-in for the host platform's ORMHint.
package kd.bos.orm;

public class ORMHint {
}
