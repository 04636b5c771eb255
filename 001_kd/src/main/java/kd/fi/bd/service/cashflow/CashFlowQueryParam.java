/*
 * Holds the inputs of one cash-flow query as a serializable bean: the selected columns,
 * organizations, book type, period range, extra filters and value sets per dimension. Every field
 * is read and written through plain getters and setters with no checks.
 */
package kd.fi.bd.service.cashflow;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class CashFlowQueryParam implements Serializable {

    //查询列sql
    private String selector  = "";

    /**
     * The setter stores the caller's array reference as is, so later edits to that array show
     * through the getter.
     */
    private long[] orgIds;

    private long bookTypeId;

    /**
     * Like the other long ids, this stays 0 until it is set.
     */
    private long beginPeriodId;

    private long endPeriodId;

    /**
     * Null until set, like flexFilters.
     */
    private QFilter[] filters;

    //是否是因子计算项+特殊项目产生的分录
    private boolean isSpecialCfItem = false;

    //多核算维度过滤
    private Map<String, Set<Object>> flexFilters;

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getBeginPeriodId() {
        return beginPeriodId;
    }

    public void setBeginPeriodId(long beginPeriodId) {
        this.beginPeriodId = beginPeriodId;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public boolean isSpecialCfItem() {
        return isSpecialCfItem;
    }

    /**
     * Writes the isSpecialCfItem field, so the bean property name is specialCfItem.
     */
    public void setSpecialCfItem(boolean specialCfItem) {
        isSpecialCfItem = specialCfItem;
    }

    public Map<String, Set<Object>> getFlexFilters() {
        return flexFilters;
    }

    public void setFlexFilters(Map<String, Set<Object>> flexFilters) {
        this.flexFilters = flexFilters;
    }
}
