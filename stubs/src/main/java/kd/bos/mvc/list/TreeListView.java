// Stand-in for the host platform: the tree beside a list, holding its model.
package kd.bos.mvc.list;

public class TreeListView {

    private final TreeListModel treeModel = new TreeListModel();
    private int refreshCount;

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void refreshTreeView() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
