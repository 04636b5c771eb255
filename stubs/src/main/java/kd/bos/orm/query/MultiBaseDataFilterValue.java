// Stand-in for the host platform's MultiBaseDataFilterValue.
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {
}
