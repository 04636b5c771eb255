/*
 * Supplies configuration and system error codes; each get() returns a new instance whose field and
 * methods build ErrorCode objects with messages loaded from the common module's resources.
 */
package kd.fi.bd.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.fi.bd.util.FibdApp;

/**
 * 在config中配置。这里只定义基本类型
 *
 */
public class ErrorCodeConfig {
  private ErrorCodeConfig() {
  }

  /**
   * No caching: every call creates a fresh instance, reloading the field's message.
   */
  public static ErrorCodeConfig get() {
    return new ErrorCodeConfig();
  }

  /**
   * 错误代码-名称
   */
  public final ErrorCode configFileParseError = new ErrorCode("config-parse", ResManager.loadKDString("读取配置文件异常，请联系开发人员查看。", "ErrorCodeConfig_0", FibdApp.instance.commonModule()));

  public ErrorCode configFileParse(String errorCodeForDetail) {
    // The new code joins configFileParseError's string form and the detail with a colon; the
    // message stays that of configFileParseError.
    return new ErrorCode(configFileParseError + ":" + errorCodeForDetail, configFileParseError.getMessage());
  }

  public final ErrorCode streamClose() {
    return new ErrorCode("stream-close", ResManager.loadKDString("系统处理异常，请联系开发人员查看。", "ErrorCodeConfig_1", FibdApp.instance.commonModule()));
  }

  public final ErrorCode systemBusy() {
    return new ErrorCode("service-busy", ResManager.loadKDString("很抱歉，系统繁忙，请稍后重试。", "ErrorCodeConfig_2", FibdApp.instance.commonModule()));
  }

}
