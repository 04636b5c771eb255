package kd.fi.bd.business.service.metadata;

import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;
import kd.fi.bd.business.service.metadata.utils.XMLModifyArg;

/**
 * <p> 元数据调整参数：一组xml节点修改项，及其适用的设计元数据
 */
public interface IModifyParam {

    /**
     * 节点修改项
     */
    List<? extends XMLModifyArg> getModifyArgs();

    /**
     * 是否调整该设计元数据
     */
    boolean modifiable(AbstractDesignMeta meta);
}
