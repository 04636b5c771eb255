/*
 * Holds the shared success ("200") and failure ("500") codes, each with a localized message loaded
 * through ResManager. ServiceResult treats only "200" as success.
 */
package kd.fi.bd.mircoservice.result;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BaseErrorCode {

    public static final ErrorCode SUCCESS = new ErrorCode("200", ResManager.loadKDString("成功", "BaseErrorCode_0", "fi-bd-common"));
    public static final ErrorCode FAILURE = new ErrorCode("500", ResManager.loadKDString("失败", "BaseErrorCode_1", "fi-bd-common"));


}
