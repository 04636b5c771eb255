// Stand-in for the host platform: a list page, with the tree beside it for tree lists.
package kd.bos.mvc.list;

public class ListView extends AbstractListView {

    private final TreeListView treeListView = new TreeListView();

    public TreeListView getTreeListView() {
        return treeListView;
    }
}
