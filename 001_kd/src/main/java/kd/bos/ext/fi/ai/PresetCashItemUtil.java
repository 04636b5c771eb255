/*
 * Helper methods for looking up preset cash-flow items through the relation service.
 * getCashFlowItemIds turns one account, assgrp id and amount direction into a master and a
 * supplementary lookup key. It resolves both in one call to the three-argument
 * batchGetCashFlowItemIds. That overload obtains a period id, the largest FID in T_BD_PERIOD, and
 * passes it to the four-argument overload, which makes the monitored service call. The other two
 * methods return superior org ids and the ids of the available preset relations.
 */
package kd.bos.ext.fi.ai;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.PresetCashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemPresetRelationService;
import kd.fi.bd.interfaces.service.IExtOrgService;
import kd.fi.bd.util.PerformanceMonitor;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 预置现金流工具类
 */
@SdkDeprecated
public class PresetCashItemUtil {

    private PresetCashItemUtil() {
    }

    public static final String MAINITEM = "mainitem";
    public static final String SUPPITEM = "suppitem";
    public static final String CREATEORG = "createorg";
    public static final String ISLEAF = "isleaf";
    public static final String ID = "id";
    public static final String ASSIST_ENTRY = "checkitementry";
    public static final String ASSIST_ITEM = "asstactitem";
    public static final String LONGNUMBER = "longnumber";
    public static final String ASSGRP = "assgrp";
    public static final String MASTER_ITEM = "1";
    public static final String SUPPLEMENTARY_ITEM = "3";

    /**
     * 获取所有的上级组织，是否包含自己由 isIncludeCurOrg 决定
     *
     * @param useorgId 需要查询的组织id
     * @return 所有上级组织id（可含需要查询的组织id）
     */
    public static List<Long> getAllSuperiorOrgIds(Long useorgId, boolean isIncludeCurOrg) {
        return BDGLServiceFactory.getService(IExtOrgService.class).getAllSuperiorOrgs("10", useorgId, isIncludeCurOrg);
    }

    /**
     * Returns the id of each preset relation the service reports as available for this org and
     * account table. The ids come back in the service's order, as an empty list when there are
     * none.
     */
    public static List<Object> getUsedPresetIds(Long curOrg, Long accounttableId) {
        return BDGLServiceFactory.getService(ICashFlowItemPresetRelationService.class)
                .getAvailableRelations(curOrg, accounttableId).stream()
                .map(PresetCashFlowItemVO::getId)
                .collect(Collectors.toList());

    }

    /**
     * 通过分录获取预置关系具体现金流项目id
     */
    public static Map<String, Long> getCashFlowItemIds(DynamicObject acct, long assgrp, String direction, long orgId) {
        String dc;
        // The equals call is made on the literal, so a null direction is allowed and, like any
        // value other than "debitlocal", gives "-1".
        if ("debitlocal".equals(direction)) {
            dc = "1";
        } else {
            dc = "-1";
        }
        long accountTableId = acct.getLong("accounttable_id");
        // The two keys differ only in itemType, and assGrpJsonStr is left null. Neither acctId nor
        // assGrpJsonStr takes part in key equality, so only the long number, assgrp, dc and
        // itemType decide the match.
        PresetCashFlowItemParam mainCfItemPresetParam = PresetCashFlowItemParam.create(
                acct.getLong(ID), acct.getString(LONGNUMBER), assgrp, null, dc, MASTER_ITEM);
        PresetCashFlowItemParam suppCfItemPresetParam = PresetCashFlowItemParam.create(
                acct.getLong(ID), acct.getString(LONGNUMBER), assgrp, null, dc, SUPPLEMENTARY_ITEM);

        // Both keys go in one batch, so one service round trip answers the master and the
        // supplementary item.
        Map<PresetCashFlowItemParam, Long> paramItemMap = batchGetCashFlowItemIds(
                Arrays.asList(mainCfItemPresetParam, suppCfItemPresetParam), orgId, accountTableId);

        Map<String, Long> result = new HashMap<>(4);
        // A key with no matching relation yields 0 rather than null, so callers always get both
        // MAINITEM and SUPPITEM entries.
        result.put(MAINITEM, paramItemMap.getOrDefault(mainCfItemPresetParam, 0L));
        result.put(SUPPITEM, paramItemMap.getOrDefault(suppCfItemPresetParam, 0L));
        return result;
    }


    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> paramList, long orgId, long actTabId) {
        // The period id is fetched through ThreadCache under a fixed key, so repeated lookups in
        // one thread can reuse it instead of querying again.
        long maxPeriodId = (Long) ThreadCache.get("PresetCashItemUtil.getMaxPeriodId", () -> (Long) DB.query(
                DBRoute.of("fi"), "SELECT MAX(FID) MAXID FROM T_BD_PERIOD",
                r -> {
                    // An aggregate query without GROUP BY always returns exactly one row, so a
                    // single next() positions on it.
                    r.next();
                    return r.getLong("MAXID");
                }));
        return batchGetCashFlowItemIds(paramList, orgId, actTabId, maxPeriodId);
    }

    /**
     * 通用且核心的获取预置关系具体现金流项目id的接口
     */
    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> paramList,
                                                                             long orgId, long actTabId, long periodId) {
        // The service result is returned as is. The call is wrapped in PerformanceMonitor.watch,
        // which is also given 100 and the parameter list.
        return PerformanceMonitor.watch(() -> {
            return BDGLServiceFactory.getService(ICashFlowItemPresetRelationService.class)
                    .batchGetCashFlowItemIds(paramList, orgId, actTabId, periodId);
        }, 100, paramList);

    }

}
