// Stand-in for the host platform: the model of the tree beside a list (tree filters).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class TreeListModel {

    private List<QFilter> treeFilter = new ArrayList<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter;
    }

    /** The current node and query parameters are not used here. */
    public void setCurrentNodeId(String currentNodeId) {
    }

    public void setQueryParas(Map<String, Object> queryParas) {
    }
}
