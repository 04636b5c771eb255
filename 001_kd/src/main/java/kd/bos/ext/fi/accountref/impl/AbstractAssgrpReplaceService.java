/*
 * Base for services that swap old accounting-dimension items for new ones and later restore them;
 * subclasses supply both the replace and the recover step. The three protected fields are
 * per-instance state that subclasses share between calls: a map from a Long key to a set of field
 * names, a map from a Long key to AssistItem data, and a list of backup records.
 * replaceAccountAssgrp is expected to fill backUpRecordList, which afterReplaceAccountAssgrp then
 * persists.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 辅助核算项替换抽象类
 * <p>
 */
abstract class AbstractAssgrpReplaceService {

    /**
     * 核算维度配置字段
     */
    protected Map<Long, Set<String>>     acctFlexFieldMap   = new HashMap<>(16);

    /**
     * 辅助核算项数据
     */
    protected Map<Long, AssistItem>      assgrpMap          = new HashMap<>(16);

    /**
     * 备份数据记录
     */
    protected List<DynamicObject>        backUpRecordList   = new ArrayList<>(10);

    /**
     * 核算维度由旧的替换为新的
     * 
     * @param versionInfoDatas
     * @return 更新记录
     */
    abstract List<DynamicObject> replaceAccountAssgrp(List<DynamicObject> versionInfoDatas, String entityName,
        String useOrgField, String assFlexField, String acctFlexField, String useOrgName, Set<Long> assGrpIds);

    /**
     * 替换结束后执行记录
     */
    void afterReplaceAccountAssgrp() {
        // Saves every collected backup record in a single call; the list is not cleared
        // afterwards, so a second call would pass the same objects again.
        SaveServiceHelper.save(backUpRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 回退辅助核算项
     * 
     * @param backUpDatas
     * @param entityName
     * @param useOrgField
     * @param assFlexField
     * @param acctFlexField
     * @param useOrgName
     * @param acctAssgrpField
     * @param assGrpIds
     */
    abstract void recoverAccountAssgrp(List<DynamicObject> backUpDatas, String entityName, String useOrgField,
            String assFlexField,
            String acctFlexField, String useOrgName, String acctAssgrpField, Set<Long> assGrpIds);
}
