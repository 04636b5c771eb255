/*
 * Compares the descriptive auxiliary type ids in an edited entry list with those in the stored
 * list to find removed or added types. It also holds private helpers that look up account master
 * ids for a group and run an existence query on the fi route.
 */
package kd.fi.bd.business.service.descacctacttype;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.interfaces.service.IDescAsstactTypeGroupService;
import kd.fi.bd.util.PerformanceMonitor;

/**
 * DescAsstactTypeGroupServiceImpl 成员判定类.
 */
public class DescAsstactTypeGroupServiceImpl implements IDescAsstactTypeGroupService {

    /**
     * Returns true when the edited list is empty, even if the stored list is also empty; otherwise
     * returns true only when some stored type id is missing from the edited list.
     */
    @Override
    public boolean isDeleteEntry(DynamicObjectCollection entry, DynamicObjectCollection dbEntry) {
        if (CollectionUtils.isEmpty(entry)) {
            return true;
        }
        // 数据库字段
        Set<Long> dbDescAssTypeIds = dbEntry.stream().filter(x -> !Objects.isNull(x.getDynamicObject("descasstype")))
                .map(x -> x.getDynamicObject("descasstype").getLong("id")).collect(Collectors.toSet());
        // ui界面上的字段
        Set<Long> descAssTypeIds = entry.stream().filter(x -> !Objects.isNull(x.getDynamicObject("descasstype")))
                .map(x -> x.getDynamicObject("descasstype").getLong("id")).collect(Collectors.toSet());
        // Rows without a descasstype are ignored on both sides. Example: stored {1,2} and edited
        // {2,3} find 1, so a deletion is reported.
        Optional<Long> deletDescAss = dbDescAssTypeIds.stream().filter(x -> !descAssTypeIds.contains(x)).findFirst();
        return deletDescAss.isPresent();
    }

    @Override
    public boolean isAddEntry(DynamicObjectCollection entry, DynamicObjectCollection dbEntry) {
        // 数据库字段
        Set<Long> dbDescAssTypeIds = dbEntry.stream().filter(x -> !Objects.isNull(x.getDynamicObject("descasstype")))
                .map(x -> x.getDynamicObject("descasstype").getLong("id")).collect(Collectors.toSet());
        // ui界面上的字段
        Set<Long> descAssTypeIds = entry.stream().filter(x -> !Objects.isNull(x.getDynamicObject("descasstype")))
                .map(x -> x.getDynamicObject("descasstype").getLong("id")).collect(Collectors.toSet());
        // Mirror of isDeleteEntry: returns true when the edited list has a type id that is not
        // stored. Example: stored {1,2} and edited {2,3} find 3. An empty edited list gives false
        // here.
        Optional<Long> deletDescAss = descAssTypeIds.stream().filter(x -> !dbDescAssTypeIds.contains(x)).findFirst();
        return deletDescAss.isPresent();
    }

    /**
     * 通过描述性辅助项架构ID 得到 会计科目ID.
     * @param descAssGroupId 描述性辅助项架构 ID
     * @return 科目ID
     */
    private Set<Long> getAccByDescAssGrpId(long descAssGroupId) {
        // 查询 描述性辅助项应用与科目
        QFilter filter = new QFilter("group", "=", Long.valueOf(descAssGroupId));
        // Reads account.masterid from bd_associated_account rows whose group equals the given id;
        // the set drops repeated accounts.
        DataSet associatedAccountDataSet = QueryServiceHelper.queryDataSet("getAssociatedAccount",
                "bd_associated_account", "account.masterid", filter.toArray(), null);
        // 准备相应的科目id
        Set<Long> accMasterIds = new HashSet<>(8);
        while (associatedAccountDataSet.hasNext()) {
            Row row = associatedAccountDataSet.next();
            accMasterIds.add(row.getLong("account.masterid"));
        }
        return accMasterIds;
    }

    /**
     * Returns true when the query yields at least one row, reading only the first one; the query
     * runs inside PerformanceMonitor.watch, which is also given the builder.
     */
    private static boolean executeCheckSql(SqlBuilder sqlBuilder) {
        return PerformanceMonitor.watch(() -> {
            return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    return rs.next();
                }
            });
        }, 10, sqlBuilder);
    }
}
