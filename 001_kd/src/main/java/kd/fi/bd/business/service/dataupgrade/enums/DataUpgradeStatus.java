/*
 * Task row status codes, stored as the strings "1" to "4"; callers compare getValue with the
 * stored status string, not the enum name.
 */
package kd.fi.bd.business.service.dataupgrade.enums;

/**
 * DataUpgradeStatus
 *
 */
public enum DataUpgradeStatus {
    
    /**
     * 等待
     */
    WAIT("1"),
    /**
     * 升级中
     */
    EXECUTING("2"),
    /**
     * 升级成功
     */
    SUCCESS("3"),
    /**
     * 升级失败
     */
    FAIL("4");
    
    private final String value;

    DataUpgradeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
