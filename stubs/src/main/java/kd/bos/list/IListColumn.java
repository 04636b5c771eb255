// Stand-in for the host platform's IListColumn.
package kd.bos.list;

public class IListColumn {
}
