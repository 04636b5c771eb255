/*
 * Groups PresetCashFlowDataRow objects into lists keyed by first-level account number, cash-flow
 * type and direction. add appends a row to the list for its key, creating the list on first use.
 * get returns that list, or an empty list when nothing was added under the key.
 */
package kd.bos.ext.fi.ai.presetcf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresetCashFlowTable {


    /**
     * Each list keeps its rows in the order they were added.
     */
    private final Map<String, List<PresetCashFlowDataRow>> groupMap;

    public PresetCashFlowTable(int groupSize) {
        this.groupMap = new HashMap<>(16);
    }

    /**
     * 添加数据
     *
     * @param accFirstNum 一级科目编码
     */
    public void add(String accFirstNum, PresetCashFlowDataRow row) {
        final String key = key(accFirstNum, row.getCfType(), row.getDc());
        List<PresetCashFlowDataRow> list = groupMap.computeIfAbsent(key, k -> new ArrayList<>(2));
        list.add(row);
    }

    /**
     * 查询数据
     *
     * @param accFirstNum 一级科目编码
     */
    public List<PresetCashFlowDataRow> get(String accFirstNum, String itemType, String dc) {
        // A key that exists returns the internal list itself, so changes made to it alter the
        // table. A missing key returns an immutable empty list.
        return groupMap.getOrDefault(key(accFirstNum, itemType, dc), Collections.emptyList());
    }

    private String key(String accFirstNum, String itemType, String dc) {
        // For example, "1001", "1" and "-1" give the key "1001-1--1". String.join writes a null
        // part as the text "null".
        return String.join("-", accFirstNum, itemType, dc);
    }

}
