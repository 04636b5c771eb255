/*
 * Immutable map key made of account table, use org and account number. Equality and the hash both
 * cover all three fields, and the number is compared in a null-safe way.
 */
package kd.fi.bd.opplugin.accountimport;

import java.io.Serializable;
import java.util.Objects;

/**
 * 科目键：科目表 + 使用组织 + 科目编码
 */
public class AccountKeyVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long accTableId;

    private final long useOrgId;

    private final String number;

    public AccountKeyVO(long accTableId, long useOrgId, String number) {
        this.accTableId = accTableId;
        this.useOrgId = useOrgId;
        this.number = number;
    }

    public long getAccTableId() {
        return accTableId;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountKeyVO)) {
            return false;
        }
        AccountKeyVO that = (AccountKeyVO) o;
        // Because of instanceof, a subclass instance with the same three values also compares
        // equal.
        return accTableId == that.accTableId && useOrgId == that.useOrgId && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accTableId, useOrgId, number);
    }

    @Override
    public String toString() {
        // For example, table 5, org 100 and number 1001 print as AccountKeyVO{5_100_1001}.
        return "AccountKeyVO{" + accTableId + "_" + useOrgId + "_" + number + '}';
    }
}
