// Stand-in for the host platform's TreeListView.
package kd.bos.mvc.list;

public class TreeListView {
}
