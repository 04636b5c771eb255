/*
 * Reads the period column of gl_openedperiod rows that match one organization and one book type,
 * and returns the distinct period ids in ascending order.
 */
package kd.fi.bd.business.dao.book;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 已打开期间 dao
 */
public class OpenedPeriodDAO {

    /**
     * 根据核算组织、账簿类型,查询已开账期间 id列表
     *
     * @param orgId      核算组织id
     * @param bookTypeId 账簿类型id
     * @return 已开账期间 id列表  升序排列
     */
    public static List<Long> queryOpenedPeriodIds(long orgId, long bookTypeId) {
        // The TreeSet drops duplicate period ids and keeps them sorted. The ArrayList copy keeps
        // that order and is empty when no row matches.
        final TreeSet<Long> treeSet = new TreeSet<>();
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(OpenedPeriodDAO.class.getName(),
                "gl_openedperiod",
                "period",
                new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId).toArray(),
                null)) {
            dataSet.forEach(x -> treeSet.add(x.getLong(0)));
        }
        return new ArrayList<>(treeSet);
    }
}
