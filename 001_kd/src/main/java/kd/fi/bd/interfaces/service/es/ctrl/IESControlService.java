package kd.fi.bd.interfaces.service.es.ctrl;

/**
 * ES索引控制服务（会计核算专用）
 */
public interface IESControlService {

    /**
     * 检查指定数据实体是否已启用ES索引
     *
     * @param entityNumber 实体编码
     */
    boolean isESIndexingEnable(String entityNumber);

    /**
     * 设置指定实体是否启用ES索引<br/>
     * - 启用ES索引时，B端会自动检查全局ES配置，如果未启用将会提示用户，若配置了且当前实体支持索引，则会在B端提交、批量导入等操作时自动增
     * 、删、改相应的ES数据 - 禁用ES索引时，B端提交、IMPORT时不会增、删、改相应的ES数据，用户已有的数据不受影响，但在一些特殊场景下，比如通过不可控渠道修改了会计数据，可能会出现数据不一致的情况<br/>
     * - B端账簿迁移、ES索引重建过程中，会临时禁用数据索引相关功能，迁移或重建后才会恢复之前的启用状态<br/>
     *
     * @param entityNumber 实体编码
     * @param enable       启用或者禁用当前实体的ES索引
     * @return 是否有修改操作
     */
    boolean setESIndexingEnable(String entityNumber, boolean enable);
}
