/*
 * Entity number and field keys of the upgrade task records that DataUpgradeHelper queries and
 * saves and DataUpgradeTask reads through the ORM services.
 */
package kd.fi.bd.business.service.dataupgrade;

/**
 * 总账数据升级任务
 *
 */
public class GlDataUpgrade {

    public static final String ENTITY = "bd_gl_dataupgrade";

    public static final String ID = "id";

    public static final String SERVICENAME = "servicename";

    public static final String CLASSNAME = "classname";

    public static final String STATUS = "status";

    public static final String LASTSTARTTIME = "laststarttime";

    public static final String LASTENDTIME = "lastendtime";

    public static final String RESULTMESSAGE = "resultmessage";

    public static final String CREATOR = "creator";
}
