// Stand-in for the host platform's WithDistinctable.
package kd.bos.orm.query;

public class WithDistinctable {
}
