/*
 * A module business exception that passes an ErrorCode and its format arguments straight to
 * KDBizException.
 */
package kd.fi.bd.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class BDException extends KDBizException {

  private static final long serialVersionUID = -269698203925917958L;

  public BDException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }

}
