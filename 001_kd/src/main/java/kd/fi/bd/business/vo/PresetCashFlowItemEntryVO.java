/*
 * Maps one entry row of t_gl_presetcfentry holding an account id, dc and assgrp id. The nested
 * AccountVO maps the id and long number from T_BD_ACCOUNT. Only the id columns of the entry carry
 * annotations, so the AccountVO and AssgrpVO objects are filled through their setters rather than
 * from annotated columns.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_gl_presetcfentry", dbRouteKey = "gl")
public class PresetCashFlowItemEntryVO implements Serializable {
    /**
     * A fixed serialVersionUID of -1 is shared with the other serializable classes here.
     */
    private static final long serialVersionUID = -1L;
    private Long entryId;
    private Long accountId;
    private AccountVO accountVO;
    private String dc;
    private Long assgrpId;
    private AssgrpVO assgrpVO;

    /**
     * FENTRYID is the entry's primary key.
     */
    @SimplePropertyAttribute(alias = "FENTRYID", isPrimaryKey = true, dbType = Types.BIGINT)
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(final Long entryId) {
        this.entryId = entryId;
    }

    /**
     * The name attribute "account_id" is given alongside the FACCOUNTID alias.
     */
    @SimplePropertyAttribute(alias = "FACCOUNTID", name = "account_id", dbType = Types.BIGINT)
    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(final Long accountId) {
        this.accountId = accountId;
    }

    /**
     * Unannotated, so it is not tied to a column and stays null until setAccountVO runs.
     */
    public AccountVO getAccountVO() {
        return accountVO;
    }

    public void setAccountVO(final AccountVO accountVO) {
        this.accountVO = accountVO;
    }

    @SimplePropertyAttribute(alias = "FDC", dbType = Types.VARCHAR)
    public String getDc() {
        return dc;
    }

    public void setDc(final String dc) {
        this.dc = dc;
    }

    /**
     * Same pattern as the account id, with the name "assgrp_id".
     */
    @SimplePropertyAttribute(alias = "FASSGRPID", name = "assgrp_id", dbType = Types.BIGINT)
    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(final Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public AssgrpVO getAssgrpVO() {
        return assgrpVO;
    }

    public void setAssgrpVO(final AssgrpVO assgrpVO) {
        this.assgrpVO = assgrpVO;
    }

    /**
     * Annotated with its own table, separate from the entry table.
     */
    @DataEntityTypeAttribute(tableName = "T_BD_ACCOUNT", dbRouteKey = "gl")
    public static class AccountVO implements Serializable {
        private static final long serialVersionUID = -1L;
        private Long id;
        private String longNumber;

        @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = Types.BIGINT)
        public Long getId() {
            return id;
        }

        public void setId(final Long id) {
            this.id = id;
        }

        /**
         * FLONGNUMBER is exposed as a plain String with no format checks here.
         */
        @SimplePropertyAttribute(alias = "FLONGNUMBER", dbType = Types.VARCHAR)
        public String getLongNumber() {
            return longNumber;
        }

        public void setLongNumber(final String longNumber) {
            this.longNumber = longNumber;
        }
    }
}
