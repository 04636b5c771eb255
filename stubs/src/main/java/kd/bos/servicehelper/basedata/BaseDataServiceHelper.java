// Stand-in for the host platform: base data control (use ranges, control views); only control views are kept (in stored data).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** No use ranges are kept here: the filter lets every row of the entity through. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeChildren) {
        return QFilter.of("1=1");
    }

    /** The control view stored for the entity in "bd_basedataview" (basedata, ctrlview); null when none is configured. */
    public static DynamicObject getCtrlview(String entityName) {
        DynamicObject[] views = BusinessDataServiceHelper.load("bd_basedataview", "ctrlview",
                new QFilter[] {new QFilter("basedata", "=", entityName)});
        return views.length == 0 ? null : views[0].getDynamicObject("ctrlview");
    }

    public static void refreshBaseDataUseRange(String entityName, List<Long> orgIds) {
    }

    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityName, Long createOrgId, String appId) {
        return new AssignQueryResponse(true, new HashMap<>());
    }

    /** Whether another stored row of the entity (not id) has all these field values. */
    public static Boolean chectDuplicate(String entityName, Map<String, String> fieldValues, long createOrgId, long id) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, String> e : fieldValues.entrySet()) {
            filters.add(new QFilter(e.getKey(), "=", e.getValue()));
        }
        filters.add(new QFilter("id", "!=", id));
        return QueryServiceHelper.exists(entityName, filters.toArray(new QFilter[0]));
    }

    public static boolean isEnableIndirectRateConversion() {
        return false;
    }

    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        return new HashMap<>();
    }

    public static List<Long> getBdCtrlOrgs(String entityName) {
        return new ArrayList<>();
    }

    /** No org functions are kept here, so every stored org may create the entity's base data. */
    public static List<Long> getCreateOrgList(String entityName, String appId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
