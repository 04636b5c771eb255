// Stand-in for the host platform: builds a system error code around a message.
package kd.bos.login.utils;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {

    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode(BosErrorCode.systemError.getCode(), message);
    }
}
