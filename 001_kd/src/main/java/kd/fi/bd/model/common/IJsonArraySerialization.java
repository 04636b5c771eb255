package kd.fi.bd.model.common;

import java.io.Serializable;

/**
 * 数组接口
 *
 */
public interface IJsonArraySerialization extends Serializable {

    /**
     * 取得对象对应的内部数组
     */
    Object[] getV();

    /**
     * 从数组中初始化
     */
    void setV(final Object[] v);

}
