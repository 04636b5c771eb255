// Stand-in for the host platform: runtime exception carrying an error code; the message is the code's message formatted with args.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    /** With no args, the cause's message fills the code's placeholder. */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(ResManager.format(errorCode == null ? null : errorCode.getMessage(),
                (args == null || args.length == 0) && cause != null ? new Object[] {cause.getMessage()} : args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
