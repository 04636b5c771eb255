/*
 * Maps one row of T_BD_PERIOD, routed by the "fibd" key, onto a bean. The annotation on each
 * getter ties the property to a column alias and an SQL type, and the setters only assign. Wrapper
 * types let every column stay null when it has no value.
 */
package kd.fi.bd.business.vo;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "T_BD_PERIOD", dbRouteKey = "fibd")
public class PeriodVO {

    private Long id;
    private String number;
    private String name;
    private Long typeId;
    private Integer periodYear;
    private Integer periodQuarter;
    private Integer periodNumber;
    private Date beginDate;
    private Date endDate;
    private Boolean adjustPeriod;

    /**
     * FID is the primary key, declared as a BIGINT.
     */
    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = Types.BIGINT)
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FNUMBER", dbType = Types.VARCHAR)
    public String getNumber() {
        return number;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    @SimplePropertyAttribute(alias = "FNAME", dbType = Types.VARCHAR)
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @SimplePropertyAttribute(alias = "FTYPEID", dbType = Types.BIGINT)
    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(final Long typeId) {
        this.typeId = typeId;
    }

    /**
     * Year, quarter and period number are separate INTEGER columns and are not checked against
     * each other here.
     */
    @SimplePropertyAttribute(alias = "FPERIODYEAR", dbType = Types.INTEGER)
    public Integer getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(final Integer periodYear) {
        this.periodYear = periodYear;
    }

    @SimplePropertyAttribute(alias = "FPERIODQUARTER", dbType = Types.INTEGER)
    public Integer getPeriodQuarter() {
        return periodQuarter;
    }

    public void setPeriodQuarter(final Integer periodQuarter) {
        this.periodQuarter = periodQuarter;
    }

    @SimplePropertyAttribute(alias = "FPERIODNUMBER", dbType = Types.INTEGER)
    public Integer getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(final Integer periodNumber) {
        this.periodNumber = periodNumber;
    }

    /**
     * TIMESTAMP columns are held as java.util.Date, so the time of day is kept along with the
     * date.
     */
    @SimplePropertyAttribute(alias = "FBEGINDATE", dbType = Types.TIMESTAMP)
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(final Date beginDate) {
        this.beginDate = beginDate;
    }

    @SimplePropertyAttribute(alias = "FENDDATE", dbType = Types.TIMESTAMP)
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(final Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The column is declared as CHAR while the property is exposed as a Boolean; any conversion
     * happens outside this class.
     */
    @SimplePropertyAttribute(alias = "FISADJUSTPERIOD", dbType = Types.CHAR)
    public Boolean getAdjustPeriod() {
        return adjustPeriod;
    }

    public void setAdjustPeriod(final Boolean adjustPeriod) {
        this.adjustPeriod = adjustPeriod;
    }
}
