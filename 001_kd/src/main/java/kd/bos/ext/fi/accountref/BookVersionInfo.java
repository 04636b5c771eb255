/*
 * Serializable record of a book version: disable date, account table id and disable period id. Its
 * constructor is protected, so only this package or subclasses create it, and the same holds for
 * the date and table accessors. The period id has public accessors.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.Date;

public class BookVersionInfo implements Serializable {
    private static final long serialVersionUID = -6258152321179338240L;
    private Date disableDate;
    private long accountTableId;
    private long disablePeriodId;

    protected BookVersionInfo(Date disableDate, long accountTableId, long disablePeriodId) {
        this.disableDate = disableDate;
        this.accountTableId = accountTableId;
        this.disablePeriodId = disablePeriodId;
    }

    protected Date getDisableDate() {
        return disableDate;
    }

    protected void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    protected long getAccountTableId() {
        return accountTableId;
    }

    protected void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getDisablePeriodId() {
        return disablePeriodId;
    }

    public void setDisablePeriodId(long disablePeriodId) {
        this.disablePeriodId = disablePeriodId;
    }
}
