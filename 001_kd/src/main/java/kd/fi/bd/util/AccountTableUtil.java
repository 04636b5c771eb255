/*
 * Reads account tables and the account books that use them, checks the license group for
 * qualitative assistant items, and turns assistant-item rows from a query into CommonAssist
 * objects with generated keys.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;

public class AccountTableUtil {
    private static final String COMMON_ASSIST_GROUP = "PRO_GL_FSAB";
    /**
     * 定性辅助核算项key的虚拟前缀, 不作实际的存储
     */
    public static final String PREFIX_COMASSIST = "comassist";

    /**
     * A null or empty id set returns an empty map without querying; otherwise the result maps each
     * loaded table's id to its object, and ids that are not found are simply absent.
     */
    public static Map<Long, DynamicObject> getAccountTableFromDB(Set<Long> accountTableIdSet, String selectProperties){
        Map<Long, DynamicObject> accountTableIdToDyoMap = new HashMap<>(8);
        if (CollectionUtils.isNotEmpty(accountTableIdSet)) {
            DynamicObject[] accountTableDys = BusinessDataServiceHelper.load("bd_accounttable",
                    selectProperties,
                    new QFilter[] {new QFilter("id", "in", accountTableIdSet)});
            for (DynamicObject accountTableDyo : accountTableDys) {
                accountTableIdToDyoMap.put(accountTableDyo.getLong("id"), accountTableDyo);
            }
        }
        return accountTableIdToDyoMap;
    }

    public static Set<Long> getUsedAccountTableId(Set<Long> accountTableIdSet){
        Set<Long> usedAccountTableIdSet = new HashSet<>(8);
        if (CollectionUtils.isNotEmpty(accountTableIdSet)) {
            // A table counts as used when at least one gl_accountbook row references it; several
            // books on one table collapse into a single id in the set.
            DynamicObjectCollection accountBookDys = QueryServiceHelper.query("gl_accountbook", "id, accounttable",
                    new QFilter[] {new QFilter("accounttable", "in", accountTableIdSet)});
            for (DynamicObject accountBookDyo : accountBookDys) {
                usedAccountTableIdSet.add(accountBookDyo.getLong("accounttable"));
            }
        }
        return usedAccountTableIdSet;
    }

    /**
     * 获取当前版本是否有许可证
     */
    public static LicenseCheckResult getHasLicense(){
        // Checks the license perform group held in COMMON_ASSIST_GROUP and returns the check
        // result without interpreting it.
        return LicenseServiceHelper.checkPerformGroup(COMMON_ASSIST_GROUP);
    }

    /**
     * 将查询出的数据包装成可供业务代码使用的
     * 定性辅助核算项用的对象
     * @param dynamicObjectCollection 定性辅助核算项的数据
     * @return 包装后的定性辅助核算项
     */
    public static List<CommonAssist> createCommonAssist(DynamicObjectCollection dynamicObjectCollection) {
        List<CommonAssist> comAssistList = new ArrayList<>(8);
        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Keys come from the position in the collection, so three rows get comassist0,
            // comassist1 and comassist2; changing the row order changes which item gets which key.
            comAssistList.add(createCommonAssist(AccountTableUtil.PREFIX_COMASSIST+i, dynamicObject));
            i++;
        }
        return comAssistList;
    }

    public static CommonAssist createCommonAssist(String key, DynamicObject dynamicObject) {
        int seq = dynamicObject.getInt("seq");
        String number = dynamicObject.getString("comassistnumber");
        String name = dynamicObject.getString("comassistname");
        String valueSourceType = dynamicObject.getString("valuesourcetype");
        long asistTypeId = dynamicObject.getLong("assistantvaluesource.id");
        // Value source type "1" uses the valuesource id directly; any other type builds a key from
        // the assistant-data id, so id 123 gives "bos_assistantdata_detail-123".
        String valueSource = "1".equals(valueSourceType)
                ? dynamicObject.getString("valuesource.id")
                : "bos_assistantdata_detail-" + dynamicObject.getString("assistantvaluesource.id");
        boolean isBalance = dynamicObject.getBoolean("isbalance");
        boolean isRequire = dynamicObject.getBoolean("isrequire");
        boolean accheck = dynamicObject.getBoolean("accheck");
        return new CommonAssist(key, seq, number, name, valueSourceType, valueSource, asistTypeId, isBalance,
                isRequire, accheck);
    }
}
