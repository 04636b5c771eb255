// Stand-in for the host platform's QEmptyValue.
package kd.bos.orm.query;

public class QEmptyValue {
}
