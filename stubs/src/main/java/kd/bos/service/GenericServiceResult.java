// Stand-in for the host platform: result of a service call (success flag, code, message, data).
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String code;
    private String message;
    private T data;

    public GenericServiceResult(boolean success, String code, String message) {
        this(success, code, message, null);
    }

    public GenericServiceResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{success=" + success + ", code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
