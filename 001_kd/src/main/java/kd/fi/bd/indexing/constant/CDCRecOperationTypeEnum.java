/*
 * Maps change-record operation types to their stored string codes "1", "2" and "3".
 */
package kd.fi.bd.indexing.constant;

import java.util.Arrays;

public enum CDCRecOperationTypeEnum {
    New("1"),
    Update("2"),
    Delete("3");

    final String code;

    CDCRecOperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear search over all constants; returns null for an unknown or null code, since
     * equals(null) is false.
     */
    public static CDCRecOperationTypeEnum get(String code) {
        CDCRecOperationTypeEnum[] values = CDCRecOperationTypeEnum.values();
        return Arrays.stream(values).filter(x -> x.getCode().equals(code))
                .findAny().orElse(null);
    }
}
