/*
 * SQL repair items, each pairing a database route with a SQL file name. toString joins them as
 * route@file, the service name that DataUpgradeHelper.addSqlUpgradeTask registers and
 * SqlOnlineUpgradeSvc splits at "@" again, so neither part may contain "@".
 */
package kd.fi.bd.business.service.dataupgrade.enums;

/**
 * OnlineUpgradeItem 在线修复项
 *
 */
public enum OnlineUpgradeItem {

    /** 科目拉取记录约束 */
    IDX_ICT_PULL_ACCT_REL("fi","kd_1.5.304_ict_acctpullrecord_constraint.sql"),
    /** CF拉取记录约束 */
    IDX_ICT_PULL_CF_REL("fi","kd_1.5.305_ict_cfpullrecord_constraint.sql");
    private final String dbRoute;

    private final String sqlFile;

    OnlineUpgradeItem(String dbRoute, String sqlFile) {
        this.dbRoute = dbRoute;
        this.sqlFile = sqlFile;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getSqlFile() {
        return sqlFile;
    }

    @Override
    public String toString() {
        return getDbRoute() + "@" + getSqlFile();
    }
}
