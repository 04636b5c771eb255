package kd.fi.bd.business.service.metadata;

import java.util.List;

import kd.bos.metadata.deploy.DeployMetadata;

/**
 * <p> 元数据服务
 */
public interface IMetadataService {

    /**
     * 实体是否有映射到数据库的属性
     */
    boolean containsDbProperty(String entityNumber, String propertyName);

    /**
     * 从资源文件读取元数据，每种语言一份
     */
    List<DeployMetadata> loadMetadataFromResource(MetadataFile metadataFile);

    /**
     * 按参数调整元数据
     */
    void modify(DeployMetadata deployMetadata, IModifyParam... params);

    /**
     * 部署元数据
     */
    void deployMetadata(List<DeployMetadata> deployMetadata);
}
