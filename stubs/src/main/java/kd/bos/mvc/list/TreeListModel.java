// Stand-in for the host platform's TreeListModel.
package kd.bos.mvc.list;

public class TreeListModel {
}
