// Stand-in for the host platform's IListView.
package kd.bos.list;

public class IListView {
}
