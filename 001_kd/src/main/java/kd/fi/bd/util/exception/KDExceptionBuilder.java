package kd.fi.bd.util.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Static factories only; every overload returns the exception and never throws it.
 */
public class KDExceptionBuilder {

    /**
     * 已有文本
     * @param message 错误消息
     */
    public static KDBizException buildKDBizException(String message){
        KDBizException e = new KDBizException(message);
        return e;
    }

    /**
     * 已有资源
     * @param message 错误消息
     * @param resourceID 文件资源编码
     * @param systemType 系统类型
     */
    public static KDBizException buildKDBizException(String message, String resourceID, SubSystemType systemType){
        KDBizException e = new KDBizException(ResManager.loadKDString(message,
                resourceID,  systemType));
        return e;
    }

    /**
     * 填充已有文本
     * @param message 错误消息
     * @param e 出错的异常对象
     * @param args  消息内容中的占位符%s...%n的参数填充
     */
    public static KDBizException buildKDBizException(String message, Throwable e, Object... args){
        // The cause's message is appended after a colon, so e must not be null or this throws
        // before the exception is built; args fill placeholders in the combined text.
        KDBizException bizException = new KDBizException(e, new ErrorCode("", message+":"+e.getMessage()), args);
        return bizException;
    }

    /**
     * 填充后的异常
     * @param errorCode 异常码
     * @param message 错误消息
     * @param e 出错的异常对象
     * @param args  消息内容中的占位符%s...%n的参数填充
     */
    public static KDBizException buildKDBizException(String errorCode, String message, Throwable e, Object... args){
        // Same as the overload above but with a caller-supplied error code; e is dereferenced
        // here, so it must not be null.
        KDBizException bizException = new KDBizException(e, new ErrorCode(errorCode, message + ":" + e.getMessage()), args);
        return bizException;
    }

    /**
     * 异常存在文本消息化代码
     * @param message   错误消息
     * @param resourceID   文本资源编码
     * @param systemType    系统类型
     * @param e         出错的异常对象，如果知道出错点还可以获得堆栈
     * @param args      消息内容中的占位符%s...%n的参数填充
     */
    public static KDBizException buildKDBizException(String message, String resourceID, SubSystemType systemType, Throwable e, Object... args){
        // The localized text is resolved first, then the cause's message is appended after a
        // colon; the error code is left empty.
        KDBizException bizException = new KDBizException(e, new ErrorCode("", ResManager.loadKDString(message,
                resourceID,  systemType)+":"+e.getMessage()), args);
        return bizException;
    }
}
