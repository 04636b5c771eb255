/*
 * Holds a capacity threshold for the limited collection proxies and stops further growth once a
 * collection's size reaches it, by throwing a business exception with code BDErrorCode_104.
 */
package kd.fi.bd.util.limited;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @Description 容量限制工具抽象类，具体容量限制工具继承
 */
public abstract class AbstractLimitedTool {
    /**
     * 容器容量阈值
     */
    protected int capacityThreshold;

    public AbstractLimitedTool(int capacityThreshold) {
        this.capacityThreshold = capacityThreshold;
    }

    /**
     * 容器数量达到限制数量时抛出异常
     */
    protected void checkCapacity(int currentSize) {
        // The check is inclusive: with a threshold of 2000000, a size of 1999999 passes and a size
        // of 2000000 throws.
        if(currentSize >= capacityThreshold) {
            final String errMsg = String.format(ResManager.loadKDString(
                            "系统限流，超过当前限制容量范围（%1$s）。",
                            "BDErrorCode_104", "fi-bd-common"), capacityThreshold);
            throw new KDBizException(new ErrorCode("BDErrorCode_104", errMsg));
        }
    }
}
