/*
 * Permission items, each bound to a fixed permission id returned by getPermId.
 */
package kd.fi.bd.util;

/**
 * 权限项
 */
public enum PermissonType {

    /**
     * 查看
     */
    VIEW("47150e89000000ac"),

    /**
     * 新增
     */
    NEW("47156aff000000ac");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
