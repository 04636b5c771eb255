/*
 * Supplies field-editability rules for the "bd_accountview" base data entity. For that entity it
 * marks every field in the fixed list as modifiable in mapUpdate unless the caller already gave
 * that field a value. Other entities pass through unchanged.
 */
package kd.fi.bd.formplugin.bdctrl;

import java.util.Map;
import java.util.Set;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.IBaseDataFieldRuleExtService;

@BaseDataCtrlBusinessSPIParam(entityIds = {"bd_accountview"})
public class AccountFieldRuleExtServiceImpl implements IBaseDataFieldRuleExtService {
    // Field keys that get a default of true. Dotted keys such as "checkitementry.isrequire" name a
    // field inside an entry.
    private static final String[] fields = {"number", "name", "startdate", "accrualdirection", "measureunitgroup", "isbank", "allcurrencyradio", "checkitementry.asstactitem", "checkitementry.isrequire", "acctcurrency", "measureunit", "checkitementry.isdetail", "acnotice", "isallowca", "checkitementry", "ismanual", "currencyentry", "isqty", "iscash", "currencyentry.currency", "descurrencyradio", "iscashequivalent", "isjournal", "orgcontrollevel", "checkitementry.enaccheck", "ischangecurrency", "nocurrencyradio", "dc"};

    @Override
    public void handleFieldRule(String entity, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate) {
        if ("bd_accountview".equals(entity)) {
            // 未配置的字段均设为可修改
            if (mapUpdate.isEmpty()) {
                for (String field : fields) {
                    mapUpdate.put(field, true);
                }
            }else{
                // Keys already present keep their value. For example, mapUpdate {"name": false}
                // keeps name false, and the other 27 keys are added as true. The empty-map branch
                // gives the same result as this one.
                Set<String> mapUpdateKeySet=mapUpdate.keySet();
                for (String field : fields) {
                    if(!mapUpdateKeySet.contains(field)){
                        mapUpdate.put(field, true);
                    }
                }
            }
        }
    }
}
