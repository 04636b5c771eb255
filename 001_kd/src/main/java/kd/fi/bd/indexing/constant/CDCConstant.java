/*
 * Defines entity names, property names and a one-hour expiry used to decide whether a
 * change-data-capture task has timed out.
 */
package kd.fi.bd.indexing.constant;

import java.util.Date;

public class CDCConstant {
    public static final long Default_Task_Expired_Time = 1000 * 3600;
    public static final String EN_CDC_TaskStatus = "bd_cdc_taskstatus";
    public static final String EN_Grp_OrgPeriod = "bd_grp_orgprd";
    public static final String Prop_RecID = "id";
    public static final String Prop_OwnerEntry = "entryid";
    public static final String Prop_OwnerRec = "ownerrec";
    public static final int CDC_TASK_RegText = 0;

    /**
     * True once more than 3,600,000 ms have passed since checkDateTime; for example, a time 61
     * minutes ago returns true.
     */
    public static boolean checkTimeout(long checkDateTime) {
        return System.currentTimeMillis() > Default_Task_Expired_Time + checkDateTime;
    }

    public static boolean checkTimeout(Date checkDateTime) {
        // A null date counts as not timed out.
        return checkDateTime != null && checkTimeout(checkDateTime.getTime());
    }

}
