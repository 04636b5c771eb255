/*
 * Describes one database table whose cash flow item references are rewritten during a replacement.
 * It holds the entity (used for its DB route and cache), the table name, the column holding the
 * item id and the column holding the creating org. The no-argument constructor and setters let the
 * replace executor build these objects from a JSON parameter value.
 */
package kd.fi.bd.cashflow.replace;

import java.io.Serializable;

/**
 * 现金流量项目数据库替换配置
 */
public class CashFlowItemDBReplaceConfig implements Serializable {

    /**
     * A fixed serial version keeps serialized instances compatible as long as the field set is
     * unchanged.
     */
    private static final long serialVersionUID = -1L;

    /**
     * 实体id
     */
    private String entityId;

    /**
     * 数据库表名
     */
    private String tableAlias;

    /**
     * 数据库表中字段名-现金流量项目id
     */
    private String itemFieldAlias;

    /**
     * 数据库表中字段名-创建组织
     */
    private String createOrgFieldAlias;

    public CashFlowItemDBReplaceConfig() {
    }

    /**
     * All four values are spliced into SQL by the executor: tableAlias and both field aliases name
     * the table and columns. Any of them left null produces a broken statement rather than a
     * skipped table.
     */
    public CashFlowItemDBReplaceConfig(String entityId, String tableAlias, String itemFieldAlias, String createOrgFieldAlias) {
        this.entityId = entityId;
        this.tableAlias = tableAlias;
        this.itemFieldAlias = itemFieldAlias;
        this.createOrgFieldAlias = createOrgFieldAlias;
    }


    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getItemFieldAlias() {
        return itemFieldAlias;
    }

    public void setItemFieldAlias(String itemFieldAlias) {
        this.itemFieldAlias = itemFieldAlias;
    }

    public String getCreateOrgFieldAlias() {
        return createOrgFieldAlias;
    }

    public void setCreateOrgFieldAlias(String createOrgFieldAlias) {
        this.createOrgFieldAlias = createOrgFieldAlias;
    }

    /**
     * Used when the executor logs the full list of configurations at the start of a replacement.
     */
    @Override
    public String toString() {
        return "CashFlowItemDBReplaceConfig{" +
                "entityId='" + entityId + '\'' +
                ", tableAlias='" + tableAlias + '\'' +
                ", itemFieldAlias='" + itemFieldAlias + '\'' +
                ", createOrgFieldAlias='" + createOrgFieldAlias + '\'' +
                '}';
    }
}
