/*
 * ORM-mapped row of table T_GL_CASHFLOWITEMACTTYPE on the "gl" route, used as the item type of
 * CashFlowItemVO's assist entry collection. Each getter declares its column and JDBC type.
 */
package kd.fi.bd.business.vo;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "T_GL_CASHFLOWITEMACTTYPE", dbRouteKey = "gl")
public class AssistEntryVO {

    /**
     * Primitive long primary key, so an entry whose id was never set reads as 0 rather than null.
     */
    private long entryId;
    private long assistTypeId; //辅助核算类型
    private boolean detail; // 允许录入明细
    private boolean require; // 必录

    @SimplePropertyAttribute(alias = "FENTRYID", isPrimaryKey = true, dbType = Types.BIGINT)
    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    @SimplePropertyAttribute(alias = "FASSTYPEID", dbType = Types.BIGINT)
    public long getAssistTypeId() {
        return assistTypeId;
    }

    public void setAssistTypeId(long assistTypeId) {
        this.assistTypeId = assistTypeId;
    }

    /**
     * Both boolean flags are declared against CHAR columns; converting between the stored text and
     * true or false is left to the ORM layer.
     */
    @SimplePropertyAttribute(alias = "FISDETAIL", dbType = Types.CHAR)
    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    @SimplePropertyAttribute(alias = "FISREQUIRE", dbType = Types.CHAR)
    public boolean isRequire() {
        return require;
    }

    public void setRequire(boolean require) {
        this.require = require;
    }
}
