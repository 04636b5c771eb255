/*
 * Holds a fixed snapshot of one account's settings: its ids, whether it is tracked by quantity
 * along with its measure unit group and unit, its currency type and allowed currency ids, and its
 * assist flex keys. Every field is final and set once by the constructor, and the getters only
 * read them.
 */
package kd.fi.bd.service.budgetaccounting.vo;

import java.util.Set;

public class AccountVO {
    
    private final long accountId;
    private final long masterId;
    
    private final boolean isQty;
    private final long measureunitGroupId;
    private final long measureunitId;
    
    private final String currencyType;
    /**
     * This set and assistFlexs are stored exactly as passed in, and their getters return those
     * same objects, so any later change made to them elsewhere shows through this object.
     */
    private final Set<Long> currencyIds;

    private final Set<String> assistFlexs;
    
    public AccountVO(
            long accountId, long masterId,
            boolean isQty, long measureunitGroupId, long measureunitId,
            String currencyType, Set<Long> currencyIds, Set<String> assistFlexs
    ) {
        this.accountId = accountId;
        this.masterId = masterId;
    
        this.isQty = isQty;
        this.currencyType = currencyType;
        this.measureunitGroupId = measureunitGroupId;
        this.measureunitId = measureunitId;
        this.currencyIds = currencyIds;
    
        this.assistFlexs = assistFlexs;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getMasterId() {
        return masterId;
    }

    public boolean isQty() {
        return isQty;
    }

    public long getMeasureunitGroupId() {
        return measureunitGroupId;
    }

    public long getMeasureunitId() {
        return measureunitId;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public Set<String> getAssistFlexs() {
        return assistFlexs;
    }
}
