/*
 * Turns an exception from a service call into an error log line and, when a result is given, sets
 * a code and message on that result. A KDException keeps its own error code and message. Any other
 * exception, or one thrown while reading a KDException, is logged with its full stack trace and
 * mapped to BaseErrorCode.FAILURE.
 */
package kd.fi.bd.mircoservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.mircoservice.result.BaseErrorCode;
import kd.fi.bd.mircoservice.result.ServiceResult;

public class BizExceptionUtils {

    private static Log logger = LogFactory.getLog(BizExceptionUtils.class);

    /**
     * result may be null, in which case the exception is only logged.
     */
    public static <T> void handle(Exception e, ServiceResult<T> result) {
        try {
            if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                ErrorCode errorCode = kdException.getErrorCode();
                if (result != null) {
                    result.setCodeAndMessage(errorCode.getCode(), kdException.getMessage());
                }
                if (logger.isErrorEnabled()) {
                    logger.error("Service occur customized exception:" + errorCode.getCode() + "," + kdException.getMessage());
                }
            } else {
                handleUnexpectedException(e, result);
            }
        } catch (Exception ex) {
            handleUnexpectedException(ex, result);
        }
    }

    private static <T> void handleUnexpectedException(Exception e, ServiceResult<T> result) {
        if (logger.isErrorEnabled()) {
            // Logs the whole stack trace text, not just the message.
            logger.error("Service occur exception:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        if (result != null) {
            result.setCodeAndMessage(BaseErrorCode.FAILURE);
        }
    }

}
