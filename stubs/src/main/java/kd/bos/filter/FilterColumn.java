// Stand-in for the host platform's FilterColumn.
package kd.bos.filter;

public class FilterColumn {
}
