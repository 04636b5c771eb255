// Stand-in for the host platform: the model of the tree beside a list (tree filters, current node).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class TreeListModel {

    private List<QFilter> treeFilter = new ArrayList<>();
    private String currentNodeId;
    private Map<String, Object> queryParas = new HashMap<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public void setQueryParas(Map<String, Object> queryParas) {
        this.queryParas = queryParas;
    }
}
