/*
 * Loads every preset cash-flow-item record for one account table and attaches the cash flow item,
 * account and assgrp objects they reference. IDs are gathered into three sets so that each kind of
 * reference is fetched in one keyed load rather than one load per row.
 */
package kd.fi.bd.business.dao;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bd.business.vo.AssgrpVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.business.vo.PresetCashFlowItemEntryVO;
import kd.fi.bd.business.vo.PresetCashFlowItemVO;
import kd.fi.bd.util.filter.QFilterBuilder;

public class CashFlowItemPresetRelationDAO extends BaseDataCommonDAO {

    public static List<PresetCashFlowItemVO> getAllRelationsByAccountTableId(Long accountTableId) {
        List<PresetCashFlowItemVO> result = load("gl_presetcashflowitem", PresetCashFlowItemVO.class, QFilterBuilder.create("accounttable", "=", accountTableId).toArray(), "", -1);
        // This path returns an immutable empty list, while the populated path returns the
        // ArrayList built by the loader.
        if (result.isEmpty()) return Collections.emptyList();

        Set<Long> cashFlowItemIds = new HashSet(result.size());
        Set<Long> accountIds = new HashSet(result.size());
        Set<Long> assgrpIds = new HashSet(result.size());

        // peek runs only because the terminal forEach pulls each preset through it, so the header
        // IDs are collected in the same pass as the entry IDs. Null IDs can enter the HashSets;
        // the keyed load drops null keys, so those references end up null.
        result.stream().peek(preset -> {
                    cashFlowItemIds.add(preset.getCashFlowItemId());
                }
        ).flatMap(preset -> preset.getPresetCashFlowItemEntryVOS().stream()).forEach(presetEntry -> {
            accountIds.add(presetEntry.getAccountId());
            assgrpIds.add(presetEntry.getAssgrpId());
        });

        Map<Long, CashFlowItemVO> cashFlowItemVOMap = load(cashFlowItemIds.toArray(new Long[0]), CashFlowItemVO.class);
        Map<Long, PresetCashFlowItemEntryVO.AccountVO> accountVOMap = load(accountIds.toArray(new Long[0]), PresetCashFlowItemEntryVO.AccountVO.class);
        Map<Long, AssgrpVO> assgrpVOMap = load(assgrpIds.toArray(new Long[0]), AssgrpVO.class);

        // A reference that was not found, or is cached as nonexistent, is absent from its map, so
        // the setter receives null.
        for (PresetCashFlowItemVO presetCashFlowItemVO : result) {
            presetCashFlowItemVO.setCashFlowItemVO(cashFlowItemVOMap.get(presetCashFlowItemVO.getCashFlowItemId()));
            for (PresetCashFlowItemEntryVO entryVO : presetCashFlowItemVO.getPresetCashFlowItemEntryVOS()) {
                entryVO.setAccountVO(accountVOMap.get(entryVO.getAccountId()));
                entryVO.setAssgrpVO(assgrpVOMap.get(entryVO.getAssgrpId()));
            }
        }

        return result;
    }
}
