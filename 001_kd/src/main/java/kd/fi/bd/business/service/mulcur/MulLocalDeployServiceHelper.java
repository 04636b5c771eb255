/*
 * Enables extra local currencies across the metadata kinds in MulLocalMeta. deploy runs each
 * kind's deployer in enum order. validateAfterDeployed checks the runtime entity cache for the
 * configured fields. checkAddConstraintAll runs each deployer's constraint DDL. A deployer is
 * obtained through its enum constant's getter on every call.
 */
package kd.fi.bd.business.service.mulcur;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.mulcur.enums.MulLocalMeta;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;

/**
 * <p>
 * 多本位币功能启用辅助类
 */
public class MulLocalDeployServiceHelper {

    private static final Log LOG = LogFactory.getLog(MulLocalDeployServiceHelper.class);

    public static void deployAll(LocalCurrencyConfigVO... configs) {
        deploy(MulLocalMeta.values(), configs);
    }

    public static void deploy(MulLocalMeta[] metadata, LocalCurrencyConfigVO... configs) {
        for (MulLocalMeta meta : metadata) {
            try {
                IMulLocalMetaDeployer deployer = meta.getDeployerGetter().get();
                deployer.deploy(configs);
            } catch (Exception e) {
                // Logs which metadata kind failed and rethrows, so kinds after the failing one are
                // not attempted.
                LOG.error("Meta {} deploy failed, {}", meta, e.getMessage());
                throw e;
            }
        }
    }

    /**
     * 验证字段是否正确添加
     * @param configs 配置
     * @return 是否全部正确
     */
    public static boolean validateAfterDeployed(LocalCurrencyConfigVO... configs) {
        boolean isValid = true;
        for (LocalCurrencyConfigVO config : configs) {
            for (Map.Entry<String, List<MetaField>> entry : config.getAllFields().entrySet()) {
                String entity = entry.getKey();
                List<MetaField> fields = entry.getValue();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
                Map<String, IDataEntityProperty> metaFields = entityType.getAllFields();
                for (MetaField field : fields) {
                    String metaId = field.getMetaId();
                    String alias = field.getDbId();
                    IDataEntityProperty property = metaFields.get(metaId);
                    // A field is invalid when its metaId is missing from the entity, or when a
                    // non-empty configured DB alias, trimmed and compared ignoring case, differs
                    // from the property alias. For example, dbId " FAMOUNT " matches alias
                    // "famount".
                    if (null == property ||
                            (!StringUtils.isEmpty(alias) && !alias.trim().equalsIgnoreCase(property.getAlias()))) {
                        LOG.error("MulLocalCurrencyValidate:entity:" + entity + ", metaId:" + metaId);
                        // The loop keeps going after a failure so that every bad field is logged,
                        // not just the first.
                        isValid = false;
                    }
                }
            }
        }
        return isValid;
    }

    public static void checkAddConstraintAll(LocalCurrencyConfigVO... configs) {
        try {
            // Stops at the first deployer that throws, so later kinds get no constraint DDL.
            for (MulLocalMeta meta : MulLocalMeta.values()) {
                IMulLocalMetaDeployer deployer = meta.getDeployerGetter().get();
                deployer.asyncCheckDDL(configs);
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
