// Stand-in for the host platform: marks a filter value as empty.
package kd.bos.orm.query;

public class QEmptyValue implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
