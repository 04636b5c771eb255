// Stand-in for the host platform: base of tree list plug-ins (a list with a tree of groups beside it).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {

    private TreeListModel treeModel;

    /** The tree model of the list view, or one of the plug-in's own when the view has no tree. */
    public TreeListModel getTreeModel() {
        IFormView view = getView();
        if (view instanceof ListView) {
            return ((ListView) view).getTreeListView().getTreeModel();
        }
        if (treeModel == null) {
            treeModel = new TreeListModel();
        }
        return treeModel;
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    @Override
    public void search(SearchEnterEvent e) {
    }
}
