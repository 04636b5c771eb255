/*
 * Holds the edit rules for a voucher: the set of field names that may be modified, and two flags
 * for whether rows may be added or deleted. Instances are plain mutable holders, built through the
 * constructor or through empty().
 */
package kd.fi.bd.business.vo;

import java.util.Set;

/**
 * 凭证可编辑配置
 */
public class VoucherEditConfigDTO {

    /**
     * 可编辑字段
     */
    private Set<String> modifiableFields;

    /**
     * 是否可增行
     */
    private boolean allowAddRow;


    /**
     * 是否可删行
     */
    private boolean allowDeleteRow;

    /**
     * Builds the permissive default, with both row flags true and the field set left null, so
     * readers of getModifiableFields must handle null.
     */
    public static VoucherEditConfigDTO empty() {
        return new VoucherEditConfigDTO(null, true, true);
    }

    public VoucherEditConfigDTO(Set<String> modifiableFields, boolean allowAddRow, boolean allowDeleteRow) {
        this.modifiableFields = modifiableFields;
        this.allowAddRow = allowAddRow;
        this.allowDeleteRow = allowDeleteRow;
    }

    public Set<String> getModifiableFields() {
        return modifiableFields;
    }

    public void setModifiableFields(Set<String> modifiableFields) {
        this.modifiableFields = modifiableFields;
    }

    public boolean isAllowAddRow() {
        return allowAddRow;
    }

    public void setAllowAddRow(boolean allowAddRow) {
        this.allowAddRow = allowAddRow;
    }

    public boolean isAllowDeleteRow() {
        return allowDeleteRow;
    }

    public void setAllowDeleteRow(boolean allowDeleteRow) {
        this.allowDeleteRow = allowDeleteRow;
    }
}
