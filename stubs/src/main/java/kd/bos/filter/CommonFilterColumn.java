// Stand-in for the host platform's CommonFilterColumn.
package kd.bos.filter;

public class CommonFilterColumn {
}
