// Stand-in for the host platform: one error of an operation (code, level, data entity key and position in the batch, message).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    private static final long serialVersionUID = 1L;

    private int dataEntityIndex = -1;

    public OperateErrorInfo() {
        setLevel(ErrorLevel.Error.name());
    }

    public OperateErrorInfo(String errorCode, ErrorLevel errorLevel, Object pkValue) {
        super(errorCode, errorLevel == null ? null : errorLevel.name(), pkValue, null);
    }

    public OperateErrorInfo(String errorCode, ErrorLevel errorLevel, Object pkValue, String message) {
        super(errorCode, errorLevel == null ? null : errorLevel.name(), pkValue, message);
    }

    public void setErrorLevel(String errorLevel) {
        setLevel(errorLevel);
    }

    /** The position in the batch of the data entity the error is about (-1: none). */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }
}
