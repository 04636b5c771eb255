/*
 * Immutable bundle of all inputs that AccountingSysOrgTreeUtil.searchFromLazyOrgTree reads, filled
 * once through the constructor.
 */
package kd.fi.bd.formplugin.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;

/**
 * 组织树搜索参数：搜索文本、所在视图与树控件、页面缓存中树根节点的key、组织视图id及组织过滤条件
 */
public class OrgTreeSearchParam {

    private final String searchText;

    private final IFormView view;

    private final TreeView treeView;

    /**
     * Page cache key of the serialized root TreeNode. It is also embedded in the search state
     * keys, so each tree on a page keeps its own search position.
     */
    private final String rootNodeCacheKey;

    /**
     * Compared with the view field of bos_org_structure when querying matching orgs.
     */
    private final long viewId;

    /**
     * Optional condition ANDed into that query; null adds nothing.
     */
    private final QFilter orgFilter;

    public OrgTreeSearchParam(String searchText, IFormView view, TreeView treeView, String rootNodeCacheKey,
            long viewId, QFilter orgFilter) {
        this.searchText = searchText;
        this.view = view;
        this.treeView = treeView;
        this.rootNodeCacheKey = rootNodeCacheKey;
        this.viewId = viewId;
        this.orgFilter = orgFilter;
    }

    public String getSearchText() {
        return searchText;
    }

    public IFormView getView() {
        return view;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public String getRootNodeCacheKey() {
        return rootNodeCacheKey;
    }

    public long getViewId() {
        return viewId;
    }

    public QFilter getOrgFilter() {
        return orgFilter;
    }
}
