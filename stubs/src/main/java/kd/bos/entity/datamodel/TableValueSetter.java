// Stand-in for the host platform's TableValueSetter.
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
