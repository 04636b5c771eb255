/*
 * Wraps any Throwable as a KDException under the platform's systemError code; its single
 * constructor is marked SDK-deprecated.
 */
package kd.fi.bd.exception;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

public class BOSException extends KDException {

  private static final long serialVersionUID = -1826232872285719894L;
  
  @SdkDeprecated
  public BOSException(Throwable cause) {
    super(cause, BosErrorCode.systemError);
  }



}
