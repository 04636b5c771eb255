/*
 * Carries the data of one financial-close request as a mutable bean: the business application,
 * form, book type, organization and periods, plus request and page identifiers and a request
 * context held as a string. Every field starts null and is filled through its setter. No getter
 * computes or checks anything; only the page ID and form ID setters change the value they store.
 */
package kd.fi.bd.financialclose;

/**
 * 关账任务相关信息
 */
public class FinancialCloseInfo {

    //关账请求信息
    private String bizAppId;//当前业务对应的应用
    private String bizAppNumber;//当前业务所属业务应用编码
    private String formId;  //需要进行关账的单据标识
    /**
     * Typed as Object, so any key form may be stored here and readers must cast it.
     */
    private Object bookType;//当前账簿类型
    private Long org;//业务组织

    private String pageId;//请求pageId
    private Object curPeriodId;//当前期间
    private String curperiodName;//会计期间


    private String typeFieldName;//对不同业务功能的关账进行区分
    /**
     * Unlike curPeriodId, this is typed as Long, so only a numeric period ID fits here.
     */
    private Long awaitPeriodId;//等待关账的期间
    /**
     * Held as a plain string rather than a RequestContext object.
     */
    private String requestContextStr;//会话信息 RequestContext
    private Object closeItemPK;
    private  String requestId;


    public String getRequestContextStr() {
        return requestContextStr;
    }

    public void setRequestContextStr(String requestContextStr) {
        this.requestContextStr = requestContextStr;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        // Stores the trimmed value, so " p1 " is kept as "p1"; a null page ID throws
        // NullPointerException from trim instead of being stored.
        this.pageId = pageId.trim();
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        // Trimmed in the same way as the page ID, so a null form ID also throws
        // NullPointerException here.
        this.formId = formId.trim();
    }

    public Object getBookType() {
        return bookType;
    }

    public void setBookType(Object bookType) {
        this.bookType = bookType;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Object getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Object curPeriodId) {
        this.curPeriodId = curPeriodId;
    }


    public String getTypeFieldName() {
        return typeFieldName;
    }

    public void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName;
    }


    public String getCurperiodName() {
        return curperiodName;
    }

    public void setCurperiodName(String curperiodName) {
        this.curperiodName = curperiodName;
    }

    public Object getCloseItemPK() {
        return closeItemPK;
    }

    public void setCloseItemPK(Object closeItemPK) {
        this.closeItemPK = closeItemPK;
    }

    public Long getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Long awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
