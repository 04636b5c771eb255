/*
 * Builds the leading part of SQL updates on t_bd_account and holds two fixed lists of its column
 * names.
 */
package kd.fi.bd.accounthealth.accountrepair.consts;

import java.util.Arrays;
import java.util.List;

public final class AccountRepairConsts {

    /**
     * Each script ends at "where fid ", so the caller must append the id condition before running
     * it.
     */
    public static String getTrueScript(String field) {

        return "update t_bd_account set " + field + "= '1' where fid ";
    }

    public static String getFalseScript(String field) {

        return "update t_bd_account set " + field + "= '0' where fid ";
    }

    public static String getFollowSupScript(String rualDirection) {

        return "update t_bd_account set " + "faccrualdirection" + " = '" + rualDirection + "' where fid ";
    }

    public static final List<String> REPAIR_CHECK_PROPS = Arrays.asList("fisjournal", "fischangecurrency", "facnotice");

    public static final List<String> REPAIR_UNCHECK_PROPS = Arrays.asList("fisallowca", "fismanual");
}
