/*
 * Names the fields of the voucher entity "gl_voucher" and its entries, and runs voucher queries
 * against that entity. Every query method first builds filters on "org", "booktype" and "period".
 * These filters come from one of three shapes: a single period, an inclusive period range, or a
 * booked-date span that is turned into a period-id set. The caller's filters are then appended
 * after them. The result goes to QueryServiceHelper's query, queryDataSet or exists. The class
 * keeps no mutable state, so the helpers need no call order.
 */
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;

/**
 * 凭证
 */
public class Voucher implements BaseDataField {

  /**
   * Entity key passed to every query and exists call below; ALIAS is "t_" followed by this key.
   */
  public static final String K = "gl_voucher";
  public static final String ALIAS = "t_" + K;
  public static final String ENTRY_ALIAS = "t_gl_voucherentry";
  public static final String ATTS = "attachment";
  public static final String BIZ_D = "bizdate";
  public static final String BOOKED_D = "bookeddate";
  public static final String VT = "vouchertype";
  /**
   * Dotted path that selects the id of the referenced voucher type rather than the whole
   * reference; CURRENCY_ID works the same way for the currency.
   */
  public static final String VT_ID = "vouchertype.id";
  public static final String NO = "billno";

  public static final String URL_ZF = "/images/pc/other/cwy_zf_110_110.png";
  public static final String URL_YCX = "/images/pc/other/cwy_ycx_110_110.png";
  public static final String AGAINST_DISABLE_IMG = "againstdisableimg";

  // 来源系统
  public static final String SYS = "sourcesys";
  public static final String SYS_T = "sourcetype";
  public static final String SYS_B = "sourcebilltype";
  // 单据状态
  public static final String STATUS = "billstatus";
  // 创建时间
  public static final String CTIME = "createtime";
  // 修改时间
  public static final String MTIME = "modifytime";
  // 过账时间
  public static final String PTIME = "posttime";
  // 审核日期
  public static final String AUDIT_D = "auditdate";
  // 修改人、取消人
  public static final String MODIFIER = "modifier";
  public static final String CANCELLER = "canceller";
  /**
   * Holds check-status codes; VoucherStatus.canModify accepts only NONCHECK or UNCHECK here.
   */
  public static final String ISCHECK = "ischeck";
  public static final String ISPOST = "ispost";
  // 乱七八糟的字段
  public static final String VDESC = "vdescription";
  public static final String DESC = "description";
  public static final String DR_LOCA = "debitlocamount";
  public static final String CR_LOCA = "creditlocamount";
  // 本位币
  public static final String CURRENCY_L = "localcur";
  //是否冲销凭证
  public static final String ISREVERSE = "isreverse";
  /**
   * 是否已被反冲
   */
  public static final String HASREVERSE = "hasreverse";
  // 来源单据
  public static final String SOURCEBILL = "sourcebill";

  // 创建人
  public static final String CREATOR = "creator";
  public static final String SUBMITTER = "submitter";
  public static final String AUDITOR = "auditor";
  public static final String CASHIER = "cashier";
  public static final String POSTER = "poster";

  /**
   * 错误状态
   */
  public static final String ERROR_STSTUS = "errorstatus";
  public static final String ERRORMSG = "errormsg";
  public static final String BOOK = "book";

  // 分录
  public static final String E_K = "entries";
  public static final String DC = "entrydc";
  // 分录摘要
  public static final String EDESC = "edescription";
  // 分录字段
  // 原币币别
  public static final String CURRENCY = "currency";
  public static final String CURRENCY_ID = "currency.id";
  // 借方原币
  public static final String DR_ORI = "debitori";
  // 贷方原币
  public static final String CR_ORI = "creditori";
  public static final String ORI_AMO = "oriamount";
  public static final String DR_LOC = "debitlocal";
  public static final String CR_LOC = "creditlocal";
  public static final String RATE_L = "localrate";
  public static final String QTY = "quantity";

  public static final String PRICE = "price";
  /** 行序 */
  public static final String SEQ = "seq";
  public static final String IS_DAP = "isdap";

  // 汇率相关
  public static final String RATETYPE = "ratetype";

  // 分录核算组织
  public static final String EORG = "eorg";
  // 分录核算组织所在期间
  public static final String EPERIOD = "eperiod";

  /**
   * Arrays.asList returns a fixed-size list, so add or remove on this shared constant throws
   * UnsupportedOperationException. The literal "localrate" is the same key as RATE_L, and the last
   * three keys have no constant of their own.
   */
  public static final List<String> ENTRY_PROPS = Arrays.asList(EDESC, CURRENCY, DR_LOC, CR_LOC,
      DR_ORI, CR_ORI, ORI_AMO, "localrate", QTY, PRICE, "account", "assgrp", "measureunit");

  /**
   * 交易流水号
   */
  public static final String BUSINESSNUM = "businessnum";
  public static final String BUSINESSNUM_RECORD = "biznumrecord";

  /**
   * 主现金/补充现金） "maincfitem" "maincfitem_id"补充现金 （"suppcfitem" "suppcfitem_id"） 主现金/补充现金辅助项
   * （"maincfassgrp" "maincfassgrp_id"）主现金/补充现金金额（"maincfamount" "suppcfamount"）
   * 拆分状态（"mainstatus" "suppstatus"） 更新拆分状态后是否发送通知(sendnotice)
   */
  public static final String MAINCF = "maincfitem";
  public static final String MAINCF_ID = "maincfitem_id";
  public static final String SUPPCF = "suppcfitem";
  public static final String SUPPCF_ID = "suppcfitem_id";
  public static final String MAINCF_ASSGRP = "maincfassgrp";
  public static final String MAINCF_ASSGRP_ID = "maincfassgrp_id";
  public static final String MAINCF_AMT = "maincfamount";
  public static final String SUPPCF_AMT = "suppcfamount";
  public static final String MAINSTATUS = "mainstatus";
  public static final String SUPPSTATUS = "suppstatus";
  public static final String SEND_NOTICE = "sendnotice";

  public static final String bizAppID = "83bfebc8000017ac";

  /**
   * Same key string as VoucherAgainst.AGAINSTTYPE.
   */
  public static final String AGAINSTTYPE = "againsttype";

  /**
   * Holds the same key as BUSINESSNUM_RECORD, so either constant selects the same field.
   */
  public static final String BIZNUMRECORD = "biznumrecord";

  public static final String DESCFLEXES = "descflexes";

  /**
   * 包含字段维度的凭证行存储字段
   */
  public static final String _MAINCF = "maincf";
  public static final String _MCFASSGRP = "mcfassgrp";
  public static final String _MAINCFAMT = "maincfamt";
  public static final String _SUPPCF = "suppcf";
  public static final String _SUPPCFAMT = "suppcfamt";
  public static final String _CASHTOTAL = "cashtotal";
  public static final String _CASHUNUSED = "cashunused";
  public static final String _PLTOTAL = "pltotal";
  public static final String _PLUNUSED = "plunused";


  //分录币别原币借
  public static final String FINANCIALDEBITLOCAL = "financialdebitlocal";
  //分录币别原币贷
  public static final String FINANCIALCREDITLOCAL = "financialcreditlocal";
  //分录币别预算借
  public static final String BUDGETDEBITLOCAL = "budgetdebitlocal";
  //分录币别预算贷
  public static final String BUDGETCREDITLOCAL = "budgetcreditlocal";
  //外部系统单据Id
  public static final String EXTSYSTEMVCHID = "extsystemvchid";
  //外部系统单据单据编号
  public static final String EXTSYSTEMVCHNO = "extsystemvchno";
  //凭证对应业务单据类型
  public static final String RELATIONBILLNAME = "relationbillname";
  //凭证对应业务单据编号
  public static final String RELATIONBILLNO = "relationbillno";
  //业务单据ID
  public static final String BILLID = "billid";
  //业务单据标识
  public static final String BILLTAG = "billtag";
  //来源系统（业务单据所属应用）
  public static final String SOURCESYSTEM = "sourcesystem";
  //凭证相关人
  public static final String RELATIONUSER = "relationuser";
  //凭证摘要
  public static final String VOUCHERTEXT = "vouchertext";
  //凭证编号
  public static final String VOUCHERNO = "voucherno";
  //凭证Id
  public static final String VOUCHERID = "voucherid";
  // 账务类型
  public static final String ACCOUNTINGTYPE = "accountingtype";

  /**
   * select * from gl_voucher
   * where org in (Long[])
   * and booktype = Long
   * and period = Long
   * and ...
   */
  public static DynamicObjectCollection getCollection(String algoKey, String selector,
                                                      long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter, String orderBys) {
    // Picks the single-period helper from the argument types (one long period id), so the query
    // matches only vouchers whose period equals periodId exactly.
    qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
    // The algo key is namespaced with "Voucher.": for example, algoKey "sum" becomes
    // "Voucher.sum".
    return QueryServiceHelper.query("Voucher." + algoKey, K, selector, qFilter, orderBys);
  }

  /**
   * Returns a new array and does not write into the caller's array. For example, two caller
   * filters give an array of length 5: org, booktype and period at indexes 0 to 2, and the
   * caller's filters at 3 and 4. With null, only the three base filters are returned.
   */
  private static QFilter[] queryHelper(long[] orgIds, long booTypeId, long periodId,
                                       QFilter[] qFilter) {
    QFilter orgF = new QFilter("org", "in", orgIds);
    QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
    QFilter periodF = new QFilter("period", "=", periodId);

    if (qFilter == null) {
      qFilter = new QFilter[] { orgF, booTypeF, periodF };
    } else {
      int len = qFilter.length;
      QFilter[] temp = new QFilter[len + 3];
      temp[0] = orgF;
      temp[1] = booTypeF;
      temp[2] = periodF;
      System.arraycopy(qFilter, 0, temp, 3, len);
      qFilter = temp;
    }
    return qFilter;
  }

  /**
   * Builds the same single-period filters as getCollection, but returns the rows as a DataSet from
   * queryDataSet instead of a DynamicObjectCollection.
   */
  public static DataSet getDataSet(String algoKey, String selector, long[] orgIds
      , long booTypeId, long periodId, QFilter[] qFilter, String orderBys) {
    qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
    return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
  }


  /**
   * select * from [Voucher]
   * where org in
   * and booktype = BookType
   * and period between [startPeriod] and [endPeriod]
   */
  public static DynamicObjectCollection getCollection(String algoKey, String selector,
                                                      long[] orgIds, long booTypeId,
                                                      long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception{
    // Range form: the two long period ids pick the overload that bounds "period" on both sides.
    qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
    return QueryServiceHelper.query("Voucher." + algoKey, K, selector, qFilter, orderBys);
  }

  /**
   * Both bounds are inclusive and compare period id values, so periods 10 to 12 match ids 10, 11
   * and 12. Caller filters start at index 4, after the four base filters.
   */
  private static QFilter[] queryHelper(long[] orgIds, long booTypeId,
                                       long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
    QFilter orgF = new QFilter("org", "in", orgIds);
    QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
    QFilter periodF = new QFilter("period", ">=", fromPeriodId);
    QFilter periodT = new QFilter("period", "<=", toPeriodId);

    if (qFilter == null) {
      qFilter = new QFilter[] { orgF, booTypeF, periodF, periodT };
    } else {
      int len = qFilter.length;
      QFilter[] temp = new QFilter[len + 4];
      temp[0] = orgF;
      temp[1] = booTypeF;
      temp[2] = periodF;
      temp[3] = periodT;
      System.arraycopy(qFilter, 0, temp, 4, len);
      qFilter = temp;
    }
    return qFilter;
  }
  /**
   * DataSet counterpart of the period-range getCollection, using the same four base filters.
   */
  public static DataSet getDataSet(String algoKey, String selector,
                                   long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception {
    qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
    return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
  }

  /**
   * select * from [Voucher]
   * where org in
   * and booktype = BookType
   * and period in [PeriodIdSet]
   * and bookeddate between [startDate] and [endDate]
   */
  public static DataSet getDataSet(String algoKey, String selector,
                                   long[] orgIds, long booTypeId, Date fromBookedDate, Date toBookedDate, QFilter[] qFilter, String orderBys) throws Exception{
    // Date form: the Date arguments select the overload that filters by bookeddate.
    qFilter = queryHelper(orgIds, booTypeId, fromBookedDate, toBookedDate, qFilter);
    return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
  }
  private static QFilter[] queryHelper(long[] orgIds, long booTypeId,
                                       Date fromBookedDate, Date toBookedDate, QFilter[] qFilter) throws Exception {

    QFilter orgF = new QFilter("org", "in", orgIds);
    QFilter booTypeF = new QFilter("booktype", "=", booTypeId);

    // Derives the set of period ids from the date span with PeriodUtil, so the query also narrows
    // on "period" besides the exact date bounds.
    QFilter periodF = new QFilter("period", "in",
        PeriodUtil.getPeriodIdSet(fromBookedDate, toBookedDate));

    // Both date bounds are inclusive, so a voucher must both lie in one of the derived periods and
    // have a bookeddate within the span.
    QFilter dateF = new QFilter(BOOKED_D, ">=", fromBookedDate);
    QFilter dateT = new QFilter(BOOKED_D, "<=", toBookedDate);
    // Five base filters here, so caller filters start at index 5.
    if (qFilter == null) {
      qFilter = new QFilter[] { orgF, booTypeF, periodF, dateF, dateT };
    } else {
      int len = qFilter.length;
      QFilter[] temp = new QFilter[len + 5];
      temp[0] = orgF;
      temp[1] = booTypeF;
      temp[2] = periodF;
      temp[3] = dateF;
      temp[4] = dateT;
      System.arraycopy(qFilter, 0, temp, 5, len);
      qFilter = temp;
    }
    return qFilter;
  }


  /**
   * Builds the same three filters as the single-period queryHelper, written inline, and asks
   * whether at least one voucher matches instead of loading rows.
   */
  public static boolean exists(long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter) {
    QFilter orgF = new QFilter("org", "in", orgIds);
    QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
    QFilter periodF = new QFilter("period", "=", periodId);
    if (qFilter == null) {
      qFilter = new QFilter[] { orgF, booTypeF, periodF };
    } else {
      int len = qFilter.length;
      QFilter[] temp = new QFilter[len + 3];
      temp[0] = orgF;
      temp[1] = booTypeF;
      temp[2] = periodF;
      System.arraycopy(qFilter, 0, temp, 3, len);
      qFilter = temp;
    }
    return QueryServiceHelper.exists(K, qFilter);
  }

  /**
   * Period-range form of exists, with inclusive bounds on "period" and caller filters appended
   * from index 4.
   */
  public static boolean exists(long[] orgIds, long booTypeId,
                               long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
    QFilter orgF = new QFilter("org", "in", orgIds);
    QFilter booTypeF = new QFilter("booktype", "=", booTypeId);
    QFilter periodF = new QFilter("period", ">=", fromPeriodId);
    QFilter periodT = new QFilter("period", "<=", toPeriodId);

    if (qFilter == null) {
      qFilter = new QFilter[] { orgF, booTypeF, periodF, periodT };
    } else {
      int len = qFilter.length;
      QFilter[] temp = new QFilter[len + 4];
      temp[0] = orgF;
      temp[1] = booTypeF;
      temp[2] = periodF;
      temp[3] = periodT;
      System.arraycopy(qFilter, 0, temp, 4, len);
      qFilter = temp;
    }
    return QueryServiceHelper.exists(K, qFilter);
  }

}
