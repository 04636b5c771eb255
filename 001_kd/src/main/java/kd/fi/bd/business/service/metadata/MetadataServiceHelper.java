/*
 * Static facade over IMetadataService. Each method looks the service up through BDGLServiceFactory
 * on every call and forwards its arguments unchanged. MetadataServiceImpl's modify and
 * deployMetadata accept only objects it produced in loadMetadataFromResource, so callers load
 * first, then modify, then deploy.
 */
package kd.fi.bd.business.service.metadata;

import java.util.List;

import kd.bos.metadata.deploy.DeployMetadata;
import kd.fi.bd.business.BDGLServiceFactory;

/**
 * <p> 元数据服务访问入口
 */
public class MetadataServiceHelper {

    private static IMetadataService getService() {
        return BDGLServiceFactory.getService(IMetadataService.class);
    }

    public static boolean containsDbProperty(String entityNumber, String propertyName) {
        return getService().containsDbProperty(entityNumber, propertyName);
    }

    public static List<DeployMetadata> loadMetadataFromResource(MetadataFile metadataFile) {
        return getService().loadMetadataFromResource(metadataFile);
    }

    public static void modify(DeployMetadata deployMetadata, IModifyParam... params) {
        getService().modify(deployMetadata, params);
    }

    public static void deployMetadata(List<DeployMetadata> deployMetadata) {
        getService().deployMetadata(deployMetadata);
    }
}
