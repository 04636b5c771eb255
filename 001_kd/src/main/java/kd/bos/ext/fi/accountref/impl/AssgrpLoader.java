/*
 * Static helpers shared by the assist-replace services. Two of them read account check-item flex
 * fields and assist-type records through caller-owned maps, which act as per-id caches so each id
 * is loaded once. The other two turn a map from flex field to value into FlexEntireData and
 * batch-save such data to the general-ledger assist table, returning the new ids keyed by each
 * item's concatenated flex text.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssgrpLoader {

    /**
     * 获取并缓存当前会计科目支持的辅助核算属性FlexField
     * @param acctFlexFieldMap 会计科目支持的FlexField
     * @param accountId 会计科目id
     * @return 辅助核算属性FlexField
     */
    protected static Set<String> loadAcctFlexField(Map<Long, Set<String>> acctFlexFieldMap, long accountId) {
        //获取缓存
        Set<String> flexFields = acctFlexFieldMap.get(accountId);
        // On a cache miss, the account's check items are read once and their flex fields
        // collected.
        if (flexFields == null) {
            flexFields = new HashSet<>();
            String select = "id,number,checkitementry.id,checkitementry.asstactitem";
            DynamicObject accountview = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", select);
            DynamicObjectCollection checkitementry = accountview.getDynamicObjectCollection("checkitementry");
            for (DynamicObject assitem : checkitementry) {
                DynamicObject asstactitem = (DynamicObject)assitem.get("asstactitem");
                // Check-item rows that have no assist item are skipped, so they add no flex field.
                if (asstactitem != null) {
                    String flexField = asstactitem.getString("flexfield");
                    flexFields.add(flexField);
                }
            }
            // Even an empty set is cached, so an account with no check items is not reloaded and
            // supports no flex field.
            acctFlexFieldMap.put(accountId, flexFields);
        }
        return flexFields;
    }

    /**
     * Returns the cached AssistItem for an assist-type id, loading its id and flexfield from
     * bd_asstacttype on the first request.
     */
    protected static AssistItem loadAssistItem(Map<Long, AssistItem> assgrpMap, long assistId) {
        AssistItem assistItem = assgrpMap.get(assistId);
        if (assistItem == null) {
            assistItem = new AssistItem();
            String select = "id, flexfield";
            DynamicObject assistItemDy = BusinessDataServiceHelper.loadSingleFromCache(assistId, "bd_asstacttype", select);
            // When no record is found, an AssistItem with nothing set is still cached and
            // returned, so the lookup is not repeated.
            if (assistItemDy != null) {
                assistItem.setId(assistItemDy.getLong("id"));
                assistItem.setFlexField(assistItemDy.getString("flexfield"));
            }
            assgrpMap.put(assistId, assistItem);
        }
        return assistItem;
    }

    /**
     * 根据指定的flex字段集合属性，构造出新增辅助核算使用的FlexEntireData
     * @param flexFieldValueMap flex字段集合
     * @return 构造出待新增辅助核算项数据
     */
    protected static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();

            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            // Long and String values get the matching database type; a value of any other type is
            // added with no type set.
            if (value instanceof Long) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            }else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            // Null values are dropped; for example, {"f1": 5L, "f2": null} yields a single
            // FlexData for f1, typed LONG.
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * 新增辅助核算值
     * @param flexEntireDatas 待插入的辅助核算数据
     * @return 插入的辅助核算 {concatFlexData，ID}
     */
    protected static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
        // A bare entity type that points the flex save at the T_GL_ASSIST table on the "gl"
        // database route.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        Map<String, Long> valAndIdMap = new HashMap<>(flexEntireDatas.size());
        FlexService.batchSaveFlexData(mainEntity, flexEntireDatas);
        // The ids read here are those present on each FlexEntireData after the batch save.
        for (FlexEntireData flexEntireData : flexEntireDatas) {
            // Items with the same concatenated flex text share one key, so the later item's id
            // replaces the earlier one.
            valAndIdMap.put(flexEntireData.concatFlexData(), flexEntireData.getId());
        }
        return valAndIdMap;
    }
}
