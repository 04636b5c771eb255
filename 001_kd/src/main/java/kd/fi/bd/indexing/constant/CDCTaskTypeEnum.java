/*
 * Kinds of indexing task with integer codes 0 to 2.
 */
package kd.fi.bd.indexing.constant;

public enum CDCTaskTypeEnum {
    GL_VOUCHER_INIT(0)//全量转储凭证
    , GL_VOUCHER_CDC(1)//凭证变更扫描
    , BD_REGTEXT_INIT(2)//全量初始化注册文本
    ;

    private final int code;

    CDCTaskTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
