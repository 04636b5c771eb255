// Stand-in for the host platform's AbstractListView.
package kd.bos.mvc.list;

public class AbstractListView {
}
