// Stand-in for the host platform: holder of one operation message with its data entity key.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String level;
    private Object pkValue;
    private String message;

    public OperateInfo() {
    }

    public OperateInfo(String errorCode, String level, Object pkValue, String message) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return (level == null ? "" : level + " ") + (pkValue == null ? "" : "[" + pkValue + "] ") + message;
    }
}
