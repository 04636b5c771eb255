/*
 * Holds measure-unit field keys and checks whether a unit belongs to a measure group.
 */
package kd.fi.bd.consts;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计量单位
 */
public class MeasureUnit implements BaseDataField{

    /** 精度 */
    public static final String PRECISION = "precision";

    /** 计量组 */
    public static final String GROUP = "group";

    /** 计量组 id */
    public static final String GROUP_ID = "group_id";

    /**
     * A zero id on either side counts as a match; otherwise the cached unit's group id is
     * compared, e.g. unit 5 in group 2 matches groupId 2 but not 3.
     */
    public static boolean matchGroup(long measureUnitId, long groupId) {
        if (measureUnitId == 0 || groupId == 0) {
            return true;
        }
        return groupId ==  BusinessDataServiceHelper.loadSingleFromCache(measureUnitId,
                EntityName.BD_MEASUREUNIT, GROUP).getLong(GROUP_ID);
    }
}
