// Stand-in for the host platform's FilterRow.
package kd.bos.entity.filter;

public class FilterRow {
}
