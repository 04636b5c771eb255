/*
 * Lists the multi-currency fields, each pairing a field key with a supplier of its localized
 * display name from the fi-bd-common resources; of() turns a key back into its constant and fails
 * with a business error when none matches.
 */
package kd.fi.bd.consts;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.exception.MCErrorCodes;

/**
 * 多币种有关的字段配置。
 */
public enum MCT {

    /** 币种 */
    CURRENCY("currency", () -> ResManager.loadKDString("币种", "MCT_0", "fi-bd-common")),
    /** 借方金额 */
    DEBIT("debit", () -> ResManager.loadKDString("借方金额", "MCT_1", "fi-bd-common")),
    /** 贷方金额 */
    CREDIT("credit", () -> ResManager.loadKDString("贷方金额", "MCT_2", "fi-bd-common")),
    /** 汇率 */
    EX_RATE("exrate", () -> ResManager.loadKDString("汇率", "MCT_3", "fi-bd-common")),
    /** 汇率类型 */
    EX_RATE_TYPE("exratetype", () -> ResManager.loadKDString("汇率类型", "MCT_4", "fi-bd-common")),
    /** 借期初本位币 */
    BEGIN_DEBIT("begindebit", () -> ResManager.loadKDString("借期初本位币", "MCT_5", "fi-bd-common")),
    /** 贷期初本位币 */
    BEGIN_CREDIT("begincredit", () -> ResManager.loadKDString("贷期初本位币", "MCT_6", "fi-bd-common")),
    /** 借方本年累计本位币 */
    YEAR_DEBIT("yeardebit", () -> ResManager.loadKDString("借方本年累计本位币", "MCT_7", "fi-bd-common")),
    /** 贷方本年累计本位币 */
    YEAR_CREDIT("yearcredit", () -> ResManager.loadKDString("贷方本年累计本位币", "MCT_8", "fi-bd-common")),
    /** 借方本年实际损益 */
    YEAR_PROFIT_DEBIT("yearprofitdebit", () -> ResManager.loadKDString("借方本年实际损益", "MCT_9", "fi-bd-common")),
    /** 贷方本年实际损益 */
    YEAR_PROFIT_CREDIT("yearprofitcredit", () -> ResManager.loadKDString("贷方本年实际损益", "MCT_10", "fi-bd-common")),
    /** 期初本位币 */
    BEGIN("begin", () -> ResManager.loadKDString("期初本位币", "MCT_11", "fi-bd-common")),
    /** 期末本位币 */
    END("end", () -> ResManager.loadKDString("期末本位币", "MCT_12", "fi-bd-common"));

    private String value;
    /**
     * Held as a supplier so the text is fetched through ResManager each time getName runs, not
     * once when the enum constants are built.
     */
    private Supplier<String> nameBuilder;

    MCT(String value, Supplier<String> nameBuilder) {
        this.value = value;
        this.nameBuilder = nameBuilder;
    }

    /**
     * The field key, e.g. "yearprofitdebit", which of() compares against.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.nameBuilder.get();
    }

    /**
     * Scans all thirteen constants with a case-sensitive equals on the key, e.g. "exrate" returns
     * EX_RATE, while "ExRate" or null match nothing and reach the throw.
     */
    public static MCT of(String key) {
        for (MCT value: MCT.values()) {
            if (value.getValue().equals(key))return value;
        }
        throw new KDBizException(MCErrorCodes.PARAM_ERR, "key :" + key + " not exit.");
    }
}
