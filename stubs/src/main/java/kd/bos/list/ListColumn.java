// Stand-in for the host platform's ListColumn.
package kd.bos.list;

public class ListColumn {
}
