/*
 * Holds shared ErrorCode constants for this module, with messages resolved from resources when the
 * class initializes, plus a factory for ad hoc codes and a builder for a parameter-error code
 * naming the parameter.
 */
package kd.fi.bd.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BDErrorCode {

  /**
   * Throwing here also stops reflective instantiation of this constants-only holder.
   */
  private BDErrorCode() {
    throw new IllegalStateException("error code class");
  }

  /*  ------基本错误范围扩展  --------    */
  public static final ErrorCode BIZ_ERR = new ErrorCode("BDErrorCode_99",
      ResManager.loadKDString("通用业务异常", "BDErrorCode_99", "fi-bd-common"));
  public static final ErrorCode SYS_ERR = new ErrorCode("BDErrorCode_100",
      ResManager.loadKDString("系统异常", "BDErrorCode_100", "fi-bd-common"));
  public static final ErrorCode NOT_IMPLEMENT = new ErrorCode("BDErrorCode_102",
      ResManager.loadKDString("尚未实现或暂不支持", "BDErrorCode_102", "fi-bd-common"));
  public static final ErrorCode DATA_ERR = new ErrorCode("BDErrorCode_103",
      ResManager.loadKDString("数据问题，请联系开发检查数据。", "BDErrorCode_103", "fi-bd-common"));
  public static ErrorCode create(String code, String message){
    return new ErrorCode(code, message);
  }

  /**
   * Its message is only the "%s" placeholder, so the text shown depends entirely on the argument
   * used to fill it.
   */
  public static final ErrorCode common = create("common", "%s");

  /**
   * 传参异常
   * 错误码 BDErrorCode_101
   *
   * @param name 参数名称
   * @param msg  错误信息
   */
  public static ErrorCode buildParamErrCode(String name, String msg) {
    // Formats at once with positional specifiers: name "orgId" and msg "empty" fill %1$s and %2$s
    // of the localized template.
    return new ErrorCode("BDErrorCode_101", String.format(ResManager.loadKDString("参数（ %1$s）错误: %2$s","BDErrorCode_101", "fi-bd-common"), name, msg));
  }

}
