/*
 * Resolves cash flow item ids for parameters made of an account, auxiliary values and a
 * debit/credit direction. batchGetCashFlowItemIds first fills in missing auxiliary JSON and
 * gathers forced mappings from ICashFlowItemMapping extension plugins. It then matches each
 * parameter against the preset relations visible to the organization, which getAvailableRelations
 * selects and buildPresetCashFlowTable groups by first-level account number. Matching walks from
 * the account up through its parents and prefers rows with more auxiliary fields. Matched cash
 * flow numbers are loaded for the organization and period, and their ids are added without
 * overwriting plugin results.
 */
package kd.fi.bd.business.service;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ext.fi.ai.presetcf.PresetCashFlowDataRow;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowTable;
import kd.bos.extplugin.PluginProxy;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.dao.CashFlowItemPresetRelationDAO;
import kd.fi.bd.business.vo.AssgrpVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.business.vo.PresetCashFlowItemEntryVO;
import kd.fi.bd.business.vo.PresetCashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.interfaces.service.ICashFlowItemPresetRelationService;
import kd.fi.bd.interfaces.service.IExtOrgService;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.collector.ExtCollectors;
import kd.sdk.fi.gl.extpoint.cashflow.ICashFlowItemMapping;
import kd.sdk.fi.gl.extpoint.cashflow.PresetCashFlowItem;

public class CashFlowItemPresetRelationServiceImpl implements ICashFlowItemPresetRelationService {

    /**
     * Supplies the organization chain used to decide whose preset relations apply.
     */
    private IExtOrgService extOrgService = BDGLServiceFactory.getService(IExtOrgService.class);

    @Override
    public List<PresetCashFlowItemVO> getAvailableRelations(Long orgId, Long accountTableId) {
        List<PresetCashFlowItemVO> result = new ArrayList<PresetCashFlowItemVO>(10);
        // 获得组织上级组织
        List<Long> allSuperiorOrgIds = extOrgService.getAllSuperiorOrgs("10", orgId, true);
        List<PresetCashFlowItemVO> allRelations = CashFlowItemPresetRelationDAO
                .getAllRelationsByAccountTableId(accountTableId);
        // Only enabled leaf cash flow items are kept, and they are grouped by creating
        // organization so that each organization's relations can be read in hierarchy order.
        Multimap<Long, PresetCashFlowItemVO> orgItemsMap = allRelations
                .stream()
                .filter(r -> r.getCashFlowItemVO().getEnable()
                        && r.getCashFlowItemVO().getLeaf())
                .collect(ExtCollectors.toMultiap(PresetCashFlowItemVO::getCreateOrgId,
                        r -> r));
        //组织由上至下分层
        Collections.reverse(allSuperiorOrgIds);
        //去除重复的预置流量映射关系数据
        Set<String> existedLongNumberSet = new HashSet<String>(4);
        // Organizations are visited in the reversed list order. HashSet.add returns false for a
        // cash flow long number already taken, so the first organization in that order to preset
        // an item wins and later duplicates are dropped.
        for (Long superiorOrgId : allSuperiorOrgIds) {
            for (PresetCashFlowItemVO presetCashFlowItemVO : orgItemsMap.get(superiorOrgId)) {
                if (existedLongNumberSet.add(presetCashFlowItemVO.getCashFlowItemVO().getLongNumber())) {
                    result.add(presetCashFlowItemVO);
                }
            }
        }
        return result;
    }

    @Override
    public Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> paramList,
                                                                      long orgId,
                                                                      long accountTableId,
                                                                      long periodId) {
        //  补齐参数中可能缺失的assgrp_json字段
        compensateAssgrpJson(paramList);
        //扩展插件强制映射的结果
        Map<PresetCashFlowItemParam, Long> presetCfItemParamToCfItemId = new HashMap<PresetCashFlowItemParam, Long>(paramList.size());
        // Plugins see each parameter converted to the SDK PresetCashFlowItem type with the same
        // six fields.
        List<PresetCashFlowItem> presetCfItems = new ArrayList<PresetCashFlowItem>(paramList.size());
        for (PresetCashFlowItemParam param : paramList) {
            presetCfItems.add(convertPresetCashFlowItem(param));
        }
        final PluginProxy<ICashFlowItemMapping> pluginProxy = PluginProxy.create(null, ICashFlowItemMapping.class,
                "kd.sdk.fi.gl.extpoint.cashflow.ICashFlowItemMapping.cfItemMappingRelation", null);
        for (ICashFlowItemMapping plugin : pluginProxy.getPlugins()) {
            // Every plugin receives the same full list. Returned keys are converted back into
            // parameters, so a later plugin that maps an equal item replaces an earlier plugin's
            // id.
            Map<PresetCashFlowItem, Long> presetCfItemMap = plugin.cfItemMappingRelation(orgId, accountTableId, presetCfItems);
            for (Map.Entry<PresetCashFlowItem, Long> entry : presetCfItemMap.entrySet()) {
                presetCfItemParamToCfItemId.put(convertPresetCashFlowItemParam(entry.getKey()), entry.getValue());
            }
        }
        // 管理员预置的科目+辅助属性-流量映射关系（不包含强制映射的标准数据）
        List<PresetCashFlowItemVO> availableRelations = getAvailableRelations(orgId, accountTableId);
        // Preset rows come only from relations visible to this organization.
        PresetCashFlowTable table = buildPresetCashFlowTable(availableRelations);
        Map<PresetCashFlowItemParam, String> resultNumberMap = new HashMap<PresetCashFlowItemParam, String>(paramList.size());
        for (PresetCashFlowItemParam param : paramList) {
            String acctLongnumber = param.getAcctLongnumber();
            // The lookup key is the first segment of the account long number; for example
            // "1001_01_02" gives "1001", which matches how table rows are keyed. The candidates
            // are then narrowed by item type and direction.
            String firstNumber = acctLongnumber.split("_")[0];
            List<PresetCashFlowDataRow> list = table.get(firstNumber, param.getItemType(), param.getDc());
            // A parameter with no candidate rows gets no preset result.
            if (list.isEmpty()) {
                continue;
            }
            // 匹配辅助属性
            Map<String, Object> flexValueMap = AssgrpService.fromJsonStr(param.getAssGrpJsonStr());
            // Only the text after the last '@' of the cash flow long number is kept, so "a@b"
            // gives "b". With no '@', lastIndexOf returns -1 and the whole number is kept.
            matchByAssGrp(list, flexValueMap, acctLongnumber).ifPresent(x ->
                    resultNumberMap.put(param, x.getCfLongNumber().substring(x.getCfLongNumber().lastIndexOf('@')+1))
            );
        }
        // When neither plugins nor presets produced anything, the method returns an immutable
        // empty map without loading any items.
        if (presetCfItemParamToCfItemId.size() == 0 && resultNumberMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // The stored numbers are resolved to item versions valid for this organization and period,
        // keeping leaf items only. A number with no such item is dropped by the filter below.
        Map<String, CashFlowItemVO> longNumberItemVOMap = CashFlowItemHelper
                .loadForVersion(resultNumberMap.values().toArray(new String[0]),
                        orgId,
                        periodId,
                        CashFlowItemVO::getLeaf);
        // 对预置的标准数据根据组织，期间查询现金流量对应id
        Map<PresetCashFlowItemParam, Long> standardPresetParams = resultNumberMap
                .entrySet()
                .stream()
                .filter(e -> Objects.nonNull(longNumberItemVOMap.get(e.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, e -> longNumberItemVOMap.get(e.getValue()).getId()));
        //预置结果补充到返回结果中，不覆盖强制映射的结果
        for (Map.Entry<PresetCashFlowItemParam, Long> entry : standardPresetParams.entrySet()) {
            // putIfAbsent keeps plugin mappings ahead of preset matches for the same parameter.
            presetCfItemParamToCfItemId.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return presetCfItemParamToCfItemId;
    }


    /**
     * Tries the account's own long number first and then each parent, and returns the first level
     * that matches. With no auxiliary values, only rows with an empty assgrp qualify. Otherwise a
     * row qualifies when all its assgrp entries appear in the parameter, and larger assgrp maps
     * are tried first. For example, with parameter {a:1,b:2}, row {a:1,b:2} beats {a:1}, {a:1,c:3}
     * is skipped, and an empty row is the last fallback at that level.
     */
    private static Optional<PresetCashFlowDataRow> matchByAssGrp(
            List<PresetCashFlowDataRow> rows,
            Map<String, Object> assGrpMap,
            String acctLongNumber
    ) {
        //自身及所有上级
        List<String> selfAndSuperiorLongNumbers = parseToSelfAndSuperiorLongNumbers(acctLongNumber);
        for (String longNumber : selfAndSuperiorLongNumbers) {
            Optional<PresetCashFlowDataRow> result;
            if (assGrpMap.isEmpty()) {
                result = rows.stream()
                        .filter(x -> x.getAssgrp().isEmpty())
                        .filter(x -> x.getAcctLongNumber().equals(longNumber))
                        .findFirst();
            } else {
                //预置赋值中的辅助核算项全部或部分存在于查询参数
                result = rows.stream()
                        .filter(x -> x.getAssgrp().size() <= assGrpMap.size())
                        .sorted((o1, o2) -> Integer.compare(o2.getAssgrp().size(), o1.getAssgrp().size()))
                        .filter(x -> isAssGrpContainAll(assGrpMap, x.getAssgrp()))
                        .filter(x -> x.getAcctLongNumber().equals(longNumber))
                        .findFirst();
            }
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * Cuts at each "_" from the right; for example "1001_01_02" gives ["1001_01_02", "1001_01",
     * "1001"]. The loop stops when index is 0 or -1, so a leading "_" yields no empty parent.
     */
    private static List<String> parseToSelfAndSuperiorLongNumbers(String selfLongNumber) {
        List<String> allNum = new ArrayList<>(8);
        allNum.add(selfLongNumber);
        int index = selfLongNumber.lastIndexOf("_");
        String parent;
        while (index > 0) {
            parent = selfLongNumber.substring(0, index);
            allNum.add(parent);
            index = parent.lastIndexOf("_");
        }
        return allNum;
    }

    /**
     * Every key in containMap must exist in assGrpMap with non-null values whose toString forms
     * are equal, so Long 5 matches "5". An empty containMap returns true.
     */
    private static boolean isAssGrpContainAll(Map<String, Object> assGrpMap, Map<String, Object> containMap) {
        for (Map.Entry<String, Object> entry : containMap.entrySet()) {
            Object containVal = entry.getValue();
            Object val = assGrpMap.get(entry.getKey());
            if (val == null || containVal == null || !val.toString().equals(containVal.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only parameters with a positive assgrp id and null JSON are filled. Their ids are loaded in
     * a single call, and each parameter takes the value of its AssgrpVO.
     */
    private static void compensateAssgrpJson(List<PresetCashFlowItemParam> paramList) {
        List<PresetCashFlowItemParam> assgrpJsonMissedParams = paramList
                .stream()
                .filter(param -> param.getAssgrp() > 0 && param.getAssGrpJsonStr() == null)
                .collect(Collectors.toList());
        if (assgrpJsonMissedParams.isEmpty()) {
            return;
        }
        List<Long> assgrpIds = BDUtil
                .extractToList(assgrpJsonMissedParams, PresetCashFlowItemParam::getAssgrp);
        Map<Long, AssgrpVO> assgrpVOMap = AssgrpService.load(assgrpIds.toArray(new Long[0]));
        for (PresetCashFlowItemParam param : assgrpJsonMissedParams) {
            param.setAssGrpJsonStr(assgrpVOMap.get(param.getAssgrp()).getValue());
        }
    }

    /**
     * 1、将查询到的预置关系数据转换为DataRow
     * 2、分组后的key值是 科目的第一级编码.
     */
    private static PresetCashFlowTable buildPresetCashFlowTable(List<PresetCashFlowItemVO> relations) {
        // Relations without a cash flow item and entries without an account are skipped. Each
        // remaining entry becomes a row with the item type, the cash flow long number, the account
        // long number, the direction and the parsed auxiliary values.
        PresetCashFlowTable presetCashFlowTable = new PresetCashFlowTable(16);
        for (PresetCashFlowItemVO relation : relations) {
            if (null == relation.getCashFlowItemVO()) {
                continue;
            }
            for (PresetCashFlowItemEntryVO relationEntry : relation.getPresetCashFlowItemEntryVOS()) {
                if (null == relationEntry.getAccountVO()) {
                    continue;
                }
                PresetCashFlowDataRow dataRow = new PresetCashFlowDataRow(
                        relation.getCashFlowItemVO().getType(),
                        relation.getCashFlowItemVO().getLongNumber(),
                        relationEntry.getAccountVO().getLongNumber(),
                        relationEntry.getDc()
                );
                if (relationEntry.getAssgrpVO() != null) {
                    dataRow.getAssgrp().putAll(AssgrpService.fromJsonStr(relationEntry.getAssgrpVO().getValue()));
                }
                String firstLevelAccountNumber = relationEntry.getAccountVO().getLongNumber().split("_")[0];
                presetCashFlowTable.add(firstLevelAccountNumber, dataRow);
            }
        }
        return presetCashFlowTable;
    }

    /**
     * Copies the same six fields as convertPresetCashFlowItemParam in the other direction, so
     * plugin keys can be turned back into parameters.
     */
    private static PresetCashFlowItem convertPresetCashFlowItem(PresetCashFlowItemParam param) {
        return PresetCashFlowItem.create(param.getAcctId(), param.getAcctLongnumber(),
                param.getAssgrp(), param.getAssGrpJsonStr(), param.getDc(), param.getItemType());
    }

    private static PresetCashFlowItemParam convertPresetCashFlowItemParam(PresetCashFlowItem presetCfItem) {
        return PresetCashFlowItemParam.create(presetCfItem.getAcctId(), presetCfItem.getAcctLongnumber(),
                presetCfItem.getAssgrp(), presetCfItem.getAssGrpJsonStr(), presetCfItem.getDc(), presetCfItem.getItemType());
    }
}
