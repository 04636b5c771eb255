/*
 * Replaces one cash flow item with another across several tables inside a single transaction.
 * replace merges the table configurations read as a JSON list from a bill parameter (default
 * empty) with the built-in preset-item table, and hands the combined list to _replace. For each
 * table, _replace repoints the item column to the new id wherever it holds an item sharing the
 * previous master id, limited to rows whose creating org is the given org or one of its
 * subordinates. Caches are cleared only for entities whose rows changed, and the summed row count
 * is returned.
 */
package kd.fi.bd.cashflow.replace;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 现金流量项目替换
 */
public class CashFlowItemDBReplaceExecutor {

    /**
     * The supplier always returns true, so this logger is always enabled.
     */
    private static final Log extLogger = ExtLogFactory.getLog(CashFlowItemDBReplaceExecutor.class, "[CashFlowItemDBReplaceExecutor]", () -> true);

    /**
     * Built-in tables are always processed after any configured extras, because they are appended
     * to the parsed list.
     */
    private static final List<CashFlowItemDBReplaceConfig> STANDARD_CONFIG_LIST = ImmutableList.of(
            // <editor-fold des="标准替换表" defaultState="collapsed">
            // gl_presetcashflowitem
            new CashFlowItemDBReplaceConfig("gl_presetcashflowitem", "t_gl_presetcashflowitem", "fgroupid", "fcreateorgid")


            // </editor-fold>
    );

    /**
     * The parameter value must be a JSON array of objects whose properties match the config
     * fields. The default "[]" means only the built-in tables are updated.
     */
    public static int replace(Long orgId, Long previousMasterid, Long updatedId) {
        // 从参数中获取扩展配置
        String extConfig = BillParamUtil.getStringValue(
                //替换配置参数
                "83bfebc8000017ac",
                "fi.gl.cashflow.replace.config",
                "[]");

        // 解析扩展配置
        List<CashFlowItemDBReplaceConfig> cashFlowItemDBReplaceConfigs = SerializationUtils.fromJsonStringToList(extConfig, CashFlowItemDBReplaceConfig.class);

        // 添加上预设的数据库替换配置
        cashFlowItemDBReplaceConfigs.addAll(STANDARD_CONFIG_LIST);

        // 开启事务
        try (TXHandle txHandle = TX.required()) {
            // Any exception marks the surrounding transaction for rollback and is rethrown, so
            // updates already made to earlier tables are undone along with the failing one.
            try {
                // 执行替换
                return _replace(previousMasterid, updatedId, orgId, cashFlowItemDBReplaceConfigs);
            } catch (Exception e) {
                extLogger.error("replace item error", e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 替换具体逻辑
     *
     * @return 更新的行数
     */
    private static int _replace(Long previousMasterId, Long updatedId, Long orgId, List<CashFlowItemDBReplaceConfig> replaceConfigs) {
        // The previous master id can map to several item ids. Every one of them is replaced, not
        // only a single row.
        extLogger.info("start replace:previousId={},updatedId={},orgId={},config={}", previousMasterId, updatedId, orgId, replaceConfigs);
        int result = 0;

        // 下级组织编号列表 (包含当前组织编号)
        List<Long> allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(orgId), true);

        // 拿到要被替换的id
        List<Object> toReplacedCashFlowItemIds =
                QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", QFilterBuilder.create("masterid", "=", previousMasterId).toArray(), "", -1);

        // Worked example: master 100 maps to item ids 1 and 2, org 5 has subordinate 6, and the
        // new id is 9. Each table then runs: update T set F = ? (bound to 9) where F in (1, 2) and
        // ORG in (5, 6). Tables are updated in list order within the one transaction.
        for (CashFlowItemDBReplaceConfig replaceConfig : replaceConfigs) {
            SqlBuilder sqlBuilder = new SqlBuilder()
                    .append(String.format("update %s set %s = ? ", replaceConfig.getTableAlias(), replaceConfig.getItemFieldAlias()), updatedId)
                    .appendIn("where " + replaceConfig.getItemFieldAlias(), toReplacedCashFlowItemIds)
                    .appendIn(" and " + replaceConfig.getCreateOrgFieldAlias(), allSubordinateOrgs.toArray());

            // 更新现金流量项目替换
            int updateCnt = DB.update(DBRoute.of(EntityMetadataCache.getDataEntityType(replaceConfig.getEntityId()).getDBRouteKey()), sqlBuilder);
            // The entity's cache is evicted only when rows actually changed, so reads after a
            // replacement do not return the old item id from cache.
            if (updateCnt > 0) {
                //清除缓存
                new DataEntityCacheManager(replaceConfig.getEntityId()).removeByDt();
                result += updateCnt;
            }
        }

        extLogger.info("replace success, updateCnt={}", result);
        // The total is the number of rows updated across all tables, not the number of tables
        // touched.
        return result;
    }
}
