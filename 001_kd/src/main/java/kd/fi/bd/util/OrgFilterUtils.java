/*
 * Builds organization filters for F7 selection lists. The entity id or view type picks an
 * organization structure tree, the organizations in its default view are queried from
 * bos_org_structure, and the result becomes an id in-list filter. The addOrgFilterToF7 methods
 * append that filter to the list filters of the event's show parameter.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 组织过滤工具类
 */
public class OrgFilterUtils {
    /**
     * F7过滤
     * 按实体ID添加组织F7过滤条件
     *
     * @param e                     F7过滤事件
     * @param entityId              组织实体 ID（支持标准组织、管理组织实体ID）
     * @param onlyLeaf              true-仅取叶子组织；false-取该视图下全部组织
     */
    public static void addOrgFilterToF7ByEntityId (BeforeF7SelectEvent e, String entityId, boolean onlyLeaf) {
        addFilterToF7 (e, getOrgFilterByEntityId(entityId, onlyLeaf));
    }


    /**
     * F7过滤
     * 按组织结构视图类型添加组织F7过滤条件
     *
     * @param e                     F7过滤事件
     * @param orgViewType           组织结构视图类型编码（对应组织实体 bos_org_structure.treetype）
     * @param onlyLeaf              true-仅取叶子组织；false-取该视图下全部组织
     */
    public static void addOrgFilterToF7ByViewType (BeforeF7SelectEvent e, String orgViewType, boolean onlyLeaf) {
        addFilterToF7 (e, getOrgFilterByViewType(orgViewType, onlyLeaf));
    }


    /**
     * 按实体ID生成组织过滤条件
     *
     * @param entityId              组织实体 ID（支持标准组织、管理组织实体ID）
     * @param onlyLeaf              true-仅取叶子组织；false-取该视图下全部组织
     * @return 返回组织过滤条件
     */
    public static QFilter getOrgFilterByEntityId (String entityId, boolean onlyLeaf) {
        // 其他实体返回一个恒成立条件
        String orgStructViewType;
        // Standard organizations map to view type 15 and administrative organizations to 01.
        if ("bos_org".equals(entityId)) {
            orgStructViewType = "15";
        } else if ("bos_adminorg".equals(entityId)) {
            orgStructViewType = "01";
        } else {
            // Any other entity gets an always-true filter, leaving the list unrestricted.
            return QFilter.of("1=1");
        }
        return getOrgFilterByViewType(orgStructViewType, onlyLeaf);
    }


    /**
     * 按组织结构视图类型生成组织过滤条件
     *
     * @param orgViewType           组织结构视图类型编码（对应组织实体 bos_org_structure.treetype）
     * @param onlyLeaf              true-仅取叶子组织；false-取该视图下全部组织
     * @return 返回组织过滤条件
     */
    public static QFilter getOrgFilterByViewType (String orgViewType, boolean onlyLeaf) {
        List<Long> orgIds = new ArrayList<>(64);

        // Only the default view of that tree type is read, so organizations found only in other
        // views are left out.
        QFBuilder qfBuilder = new QFBuilder()
            .add("view.treetype", "=", orgViewType)
            .add("view.isdefault", "=", true);
        if (onlyLeaf) {
            qfBuilder.add("isLeaf", "=", true);
        }
        // Try-with-resources closes the DataSet after the rows are read.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            OrgFilterUtils.class.getName(),
            "bos_org_structure",
            "org",
            qfBuilder.toArray(),
            null)) {
            ds.forEachRemaining(row -> {
                orgIds.add(row.getLong("org"));
            });
        }
        // The filter holds the concrete ids found at call time, so organizations added later need
        // a new call.
        return new QFilter("id", "in", orgIds);
    }


    /**
     * 向F7列表追加过滤条件
     *
     * @param e                 F7过滤事件
     * @param filter            待增添的过滤条件
     */
    private static void addFilterToF7(BeforeF7SelectEvent e, QFilter filter) {
        // Assumes the event's show parameter is a list parameter; the filter is added to its
        // existing filter list in place.
        ListShowParameter list = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        qFilters.add(filter);
    }
}
