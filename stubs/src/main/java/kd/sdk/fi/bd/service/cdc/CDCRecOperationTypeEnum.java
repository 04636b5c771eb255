// Stand-in for the host platform: kinds of changed records (new, update, delete) by code.
package kd.sdk.fi.bd.service.cdc;

public enum CDCRecOperationTypeEnum {
    New("1"),
    Update("2"),
    Delete("3");

    private final String code;

    CDCRecOperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
