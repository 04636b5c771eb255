// Stand-in for the host platform's FilterValue.
package kd.bos.entity.filter;

public class FilterValue {
}
