/*
 * Holds one account book's settings from the gl_accountbook entity as plain ids, flags and a date,
 * so they can be passed around and serialized without keeping the loaded record. Three
 * constructors query by organization and book type (as numbers or ids) or by book id, and a fourth
 * takes an already loaded record; all of them funnel into initVal, which copies each value across.
 * When no record matches, the constructor returns early and every field keeps its Java default, so
 * getId() returns 0. Setters change only this object, and equality and hashing use the id alone.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class AccountBookInfo implements Serializable {
  /**
   * Fixed serial version; changing it makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = -451463358628060096L;
  private long id;
  private long org;
  private long bookstype;
  private String bookstypeNum;
  private long basecurrency;
  private long periodtype;
  private long startperiod;
  private long curperiod;
  private long exratetable;
  private long accounttable;
  private long cashinitperiod;
  private long accountingsys;
  private boolean isendinit;
  private String enable;
  private boolean isbizunit;
  private long yearprofitacct;
  private boolean isbudget;
  private boolean isendinitcashflow;
  private boolean isLocalSet;
  private Date localSetDate;

  /**
   * Properties fetched by the query constructors. initVal reads the same properties, with
   * referenced ones read through their id.
   */
  private static final String selectFields =
      "org,bookstype,bookstype.number,basecurrency,periodtype,startperiod,curperiod,exratetable,accounttable,cashinitperiod,isendinit,enable,isbizunit,accountingsys,yearprofitacct,isendinitcashflow,localset,localsetdate,isbudget";

  public AccountBookInfo() {
  }

  public AccountBookInfo(String orgNum, String booktypeNum) {

    QFilter qorg = new QFilter("org.number", "=", orgNum);
    QFilter qbooktype = new QFilter("bookstype.number", "=", booktypeNum);

    // Both filters are passed together, so the single record returned must match the organization
    // number and the book type number at once.
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", selectFields,
        new QFilter[] { qorg, qbooktype });

    // When no book matches, every field is left at its default instead of an exception being
    // thrown, so a caller can recognize the miss only by getId() returning 0.
    if (obj == null) {
      return;
    }

    initVal(obj);
  }

  public AccountBookInfo(long orgId, long bookTypeId) {

    // Same lookup as the number-based constructor, but it matches the org and bookstype references
    // by id. For example, orgId 100 with bookTypeId 7 selects the book whose organization id is
    // 100 and book type id is 7.
    QFilter qorg = new QFilter("org", "=", orgId);
    QFilter qbooktype = new QFilter("bookstype", "=", bookTypeId);

    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", selectFields,
        new QFilter[] { qorg, qbooktype });

    if (obj == null) {
      return;
    }

    initVal(obj);
  }

  /**
   * Skips the query. dynBook must not be null and must carry the properties initVal reads, for
   * instance a record loaded with getSelectFields().
   */
  public AccountBookInfo(DynamicObject dynBook) {
    this.initVal(dynBook);
  }

  /**
   * Copies each value into its field. Reference properties are read through their id path, such as
   * org.id, so the fields hold ids rather than objects; enable stays a string.
   */
  private void initVal(DynamicObject obj) {
    this.id = obj.getLong("id");
    this.org = obj.getLong("org.id");
    this.bookstype = obj.getLong("bookstype.id");
    this.bookstypeNum = obj.getString("bookstype.number");
    this.accounttable = obj.getLong("accounttable.id");
    this.basecurrency = obj.getLong("basecurrency.id");
    this.periodtype = obj.getLong("periodtype.id");
    this.startperiod = obj.getLong("startperiod.id");
    this.curperiod = obj.getLong("curperiod.id");
    this.exratetable = obj.getLong("exratetable.id");
    this.cashinitperiod = obj.getLong("cashinitperiod.id");
    this.accountingsys = obj.getLong("accountingsys.id");
    this.isendinit = obj.getBoolean("isendinit");
    this.isbizunit = obj.getBoolean("isbizunit");
    this.enable = obj.getString("enable");
    this.yearprofitacct = obj.getLong("yearprofitacct.id");
    this.isendinitcashflow = obj.getBoolean("isendinitcashflow");
    this.isLocalSet = obj.getBoolean("localset");
    this.localSetDate = obj.getDate("localsetdate");
    this.isbudget = obj.getBoolean("isbudget");
  }

  public AccountBookInfo(long bookId) {
    // Looks the book up by its primary key with the same field list. Like the other query
    // constructors, it leaves all fields at their defaults when nothing is found.
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bookId, "gl_accountbook", selectFields);
    if (obj == null) {
      return;
    }
    this.initVal(obj);
  }

  public long getId() {
    return this.id;
  }

  /**
   * <p>
   * 该方法已废弃！
   * 
   * @return 组织id
   */
  @SdkDeprecated
  public long getOrgId() {
    return this.org;
  }

  public long getBookTypeId() {
    return this.bookstype;
  }

  public String getBookTypeNum() {
    return this.bookstypeNum;
  }

  public long getBaseCurrencyId() {
    return this.basecurrency;
  }

  public long getPeriodTypeId() {
    return this.periodtype;
  }

  /**
   * <p>
   * 该方法已废弃！
   * 
   * @return 启用期间
   */
  @SdkDeprecated
  public long getStartPeriodId() {
    return this.startperiod;
  }

  /**
   * Only changes this instance; nothing is written back to the stored book.
   */
  public void setCurPeriodId(long period) {
    this.curperiod = period;
  }

  public long getCurPeriodId() {
    return this.curperiod;
  }

  /**
   * Uses the caller's period when it is positive: openedPeriodId 1001 returns 1001, while 0 or -1
   * falls back to the stored current period.
   */
  public long getCurPeriodId(long openedPeriodId) {
    return openedPeriodId > 0 ? openedPeriodId : this.curperiod;
  }

  public long getExrateTableId() {
    return this.exratetable;
  }

  public long getAccountTableId() {
    return this.accounttable;
  }

  public long getCashinitPeriodId() {
    return this.cashinitperiod;
  }

  public long getAccountingsysId() {
    return this.accountingsys;
  }

  /**
   * <p>
   * 该方法已废弃！
   * 
   * @return 期初已结束
   */
  @SdkDeprecated
  public boolean isIsendinit() {
    return this.isendinit;
  }

  public String getEnable() {
    return this.enable;
  }

  public boolean isIsbizunit() {
    return this.isbizunit;
  }

  public long getYearProfitAcct() {
    return this.yearprofitacct;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setOrg(long org) {
    this.org = org;
  }

  public void setBookstype(long bookstype) {
    this.bookstype = bookstype;
  }

  public void setBookstypeNum(String bookstypeNum) {
    this.bookstypeNum = bookstypeNum;
  }

  public void setBasecurrency(long basecurrency) {
    this.basecurrency = basecurrency;
  }

  public void setPeriodtype(long periodtype) {
    this.periodtype = periodtype;
  }

  public void setStartperiod(long startperiod) {
    this.startperiod = startperiod;
  }

  public void setExratetable(long exratetable) {
    this.exratetable = exratetable;
  }

  public void setAccounttable(long accounttable) {
    this.accounttable = accounttable;
  }

  public void setCashinitperiod(long cashinitperiod) {
    this.cashinitperiod = cashinitperiod;
  }

  public void setAccountingsys(long accountingsys) {
    this.accountingsys = accountingsys;
  }

  public void setIsendinit(boolean isendinit) {
    this.isendinit = isendinit;
  }

  public void setEnable(String enable) {
    this.enable = enable;
  }

  public void setIsbizunit(boolean isbizunit) {
    this.isbizunit = isbizunit;
  }

  public void setYearprofitacct(long yearprofitacct) {
    this.yearprofitacct = yearprofitacct;
  }

  public boolean isIsendinitcashflow() {
    return isendinitcashflow;
  }

  public void setIsendinitcashflow(boolean isendinitcashflow) {
    this.isendinitcashflow = isendinitcashflow;
  }

  public boolean isLocalSet() {
    return this.isLocalSet;
  }

  public void setLocalSet(boolean isLocalSet) {
    this.isLocalSet = isLocalSet;
  }

  public Date getLocalSetDate() {
    return this.localSetDate;
  }

  public void setLocalSetDate(Date localSetDate) {
    this.localSetDate = localSetDate;
  }

  public boolean isBudget() {
    return this.isbudget;
  }

  public void setIsBudget(boolean isbudget) {
    this.isbudget = isbudget;
  }

  /**
   * Repeats the selectFields literal so callers can load records suited to the DynamicObject
   * constructor. Keep the two strings identical when adding a field.
   */
  public static String getSelectFields() {
    return "org,bookstype,bookstype.number,basecurrency,periodtype,startperiod,curperiod,exratetable,accounttable,cashinitperiod,isendinit,enable,isbizunit,accountingsys,yearprofitacct,isendinitcashflow,localset,localsetdate,isbudget";
  }

  @Override
  public int hashCode() {
    // Hashes only the id, matching equals, so instances with the same id hash alike whatever their
    // other fields hold.
    return Long.hashCode(this.id);
  }

  @Override
  public boolean equals(Object obj) {
    // Compares ids alone. Two books loaded at different times with changed settings are equal, and
    // two instances whose lookups found nothing both have id 0 and are also equal.
    if (obj instanceof AccountBookInfo) {
      return id == ((AccountBookInfo) obj).getId();
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return "AccountBookInfo [id=" + id + ", org=" + org + ", bookstype=" + bookstype + ", bookstypeNum="
        + bookstypeNum + ", basecurrency=" + basecurrency + ", periodtype=" + periodtype + ", startperiod=" + startperiod
        + ", curperiod=" + curperiod + ", exratetable=" + exratetable + ", accounttable=" + accounttable
        + ", cashinitperiod=" + cashinitperiod + ", accountingsys=" + accountingsys + ", isendinit=" + isendinit
        + ", enable=" + enable + ", isbizunit=" + isbizunit + ", yearprofitacct=" + yearprofitacct
        + ", isendinitcashflow=" + isendinitcashflow + ", isLocalSet=" + isLocalSet + ", localSetDate=" + localSetDate
        + "]";
  }
}
