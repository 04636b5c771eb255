// Stand-in for the host platform's SimpleFilterRow.
package kd.bos.entity.filter;

public class SimpleFilterRow {
}
