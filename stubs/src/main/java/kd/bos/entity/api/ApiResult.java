// Stand-in for the host platform: result of an open API call (success flag, data, error code and message).
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private Object data;
    private String errorCode;
    private String message;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = new ApiResult();
        result.message = message;
        result.errorCode = errorCode;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
