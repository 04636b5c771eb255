/*
 * A service response that carries a code, a message, a success flag and data on top of the
 * platform GenericServiceResult. Every constructor and setter that takes a code derives success by
 * comparing it with BaseErrorCode.SUCCESS's "200", so the flag follows the code. The result can be
 * rendered as a fastjson object or string, or converted to an ApiResult.
 */
package kd.fi.bd.mircoservice.result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.service.GenericServiceResult;

public class ServiceResult<T> extends GenericServiceResult<T> {

    private static final long serialVersionUID = -3887079302901783119L;

    public static <T> ServiceResult<T> succeed(T data) {
        return new ServiceResult<>(BaseErrorCode.SUCCESS, data);
    }

    public static <T> ServiceResult<T> fail() {
        return new ServiceResult<>(BaseErrorCode.FAILURE);
    }


    public ServiceResult() {
        super(true, BaseErrorCode.SUCCESS.getCode(), BaseErrorCode.SUCCESS.getMessage());
    }

    public ServiceResult(String code, String message) {
        // "200" gives success true and "500" gives false. A null code gives false because equals
        // is called on the constant.
        super(BaseErrorCode.SUCCESS.getCode().equals(code), code, message);
    }

    public ServiceResult(String code, String message, T data) {
        super(BaseErrorCode.SUCCESS.getCode().equals(code), code, message, data);
    }

    public ServiceResult(ErrorCode errorCode) {
        // errorCode must be non-null, since its code is read before the super call completes.
        super(BaseErrorCode.SUCCESS.getCode().equals(errorCode.getCode()), errorCode.getCode(), errorCode.getMessage());
    }

    public ServiceResult(ErrorCode errorCode, T data) {
        super(BaseErrorCode.SUCCESS.getCode().equals(errorCode.getCode()), errorCode.getCode(), errorCode.getMessage(), data);
    }

    public ServiceResult(T data) {
        super(true, BaseErrorCode.SUCCESS.getCode(), BaseErrorCode.SUCCESS.getMessage(), data);
    }

    /**
     * Keeps success in step with the code, so setting "200" after a failure makes the result
     * successful again.
     */
    public void setCodeAndMessage(String code, String message) {
        super.setCode(code);
        super.setMessage(message);
        super.setSuccess(BaseErrorCode.SUCCESS.getCode().equals(code));
    }

    public void setCodeAndMessage(ErrorCode errorCode) {
        super.setCode(errorCode.getCode());
        super.setMessage(errorCode.getMessage());
        super.setSuccess(BaseErrorCode.SUCCESS.getCode().equals(errorCode.getCode()));
    }

    public JSONObject toJSONObject() {
        // The map is built by hand from the getters, so the object has exactly the keys code,
        // message, success and data.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", super.getCode());
        map.put("message", super.getMessage());
        map.put("success", super.getSuccess());
        map.put("data", super.getData());
        return new JSONObject(map);
    }

    public String toJSONString() {
        // Uses fastjson bean serialization of this object, not the four-key map from toJSONObject.
        return JSON.toJSONString(this);
    }


    public ApiResult toApiResult() {
        ApiResult apiResult = null;
        // On success only data is carried over, and the message is not. On failure, message and
        // code are carried over and data is not.
        if (this.getSuccess()) {
            apiResult = ApiResult.success(this.getData());
        } else {
            apiResult = ApiResult.fail(this.getMessage(), this.getCode());
        }
        return apiResult;

    }

    public ApiResult toApiResultWithoutData() {
        ApiResult apiResult = null;
        if (this.getSuccess()) {
            // Same mapping as toApiResult, except that a success never exposes data.
            apiResult = ApiResult.success(null);
        } else {
            apiResult = ApiResult.fail(this.getMessage(), this.getCode());
        }
        return apiResult;

    }

    @Override
    public String toString() {
        return "ServiceResult{}" + super.toString();
    }
}
