/*
 * Template for deploying one metadata kind for extra local currencies. It loads bundled metadata,
 * applies modify parameters built from subclass field names, runs table DDL, then deploys the
 * metadata. Constraint DDL runs separately through asyncCheckDDL. Subclasses supply the kind, the
 * field names and the per-currency SQL files for both steps, and may append parameters by
 * overriding getMetadataModifyParams.
 */
package kd.fi.bd.business.service.mulcur.deployer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.dbschema.DBSchemaServiceHelper;
import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;
import kd.fi.bd.business.service.metadata.IModifyParam;
import kd.fi.bd.business.service.metadata.MetadataFile;
import kd.fi.bd.business.service.metadata.MetadataServiceHelper;
import kd.fi.bd.business.service.metadata.enums.MulLang;
import kd.fi.bd.business.service.metadata.field.FieldName;
import kd.fi.bd.business.service.metadata.param.FieldNameModifyParam;
import kd.fi.bd.business.service.mulcur.IMulLocalMetaDeployer;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <p> 多本位币功能启用：元数据部署器模板：DDL + 元数据扩展加载
 */
public abstract class AbstractMulLocalDeployer implements IMulLocalMetaDeployer {
    private static final Log LOG = LogFactory.getLog(AbstractMulLocalDeployer.class);

    /**
     * <p> 部署
     */
    @Override
    public void deploy(LocalCurrencyConfigVO[] configs) {
        // Null or empty configs make deployment a no-op, with no logging.
        if (ArrayUtils.isEmpty(configs)) {
            return;
        }
        String logConfigs = Arrays.stream(configs).map(LocalCurrencyConfigVO::toString).collect(Collectors.joining("|"));
        LOG.info("Meta {} deploy start, configs {}.", getMeta(), logConfigs);
        //1. 读取元数据
        List<DeployMetadata> deployMetadata = loadMetadata(configs);
        //2. 修改元数据
        deployMetadata = modifyMetadata(deployMetadata, configs);
        //3. 执行表结构变更
        try (TXHandle ignore = TX.requiresNew()) {
            // The DDL runs in a transaction opened just for it and finishes before the metadata
            // deploy, so the table change comes first.
            DBSchemaServiceHelper.execute(getSQLFiles(configs));
        }
        LOG.info("Sql execute success.");
        //4. 部署元数据
        MetadataServiceHelper.deployMetadata(deployMetadata);
        LOG.info("Meta deploy success.");
        LOG.info("Meta {} deploy end, configs {}.", getMeta(), logConfigs);
    }

    /**
     * <p> 元数据读取
     */
    protected List<DeployMetadata> loadMetadata(LocalCurrencyConfigVO[] configs) {
        // Empty input yields an empty list, so modifyMetadata then loops over nothing.
        if (ArrayUtils.isEmpty(configs)) {
            return Collections.emptyList();
        }
        //仅集团本位币扩展时，从 grp/ 目录读取元数据
        if (configs.length == 1 && "GrpLocalCurrency".equalsIgnoreCase(configs[0].getNumber())) {
            // Only a lone config whose number equals GrpLocalCurrency, ignoring case, reads from
            // the grp/ folder. A group config combined with SecLocalCurrency uses the default
            // location.
            MetadataFile metadataFile = new MetadataFile(getMeta().getFormNumber(), MulLang.values(), "grp/");
            return MetadataServiceHelper.loadMetadataFromResource(metadataFile);
        }
        // Both paths load every MulLang language for this kind's form number.
        MetadataFile metadataFile = new MetadataFile(getMeta().getFormNumber(), MulLang.values());
        return MetadataServiceHelper.loadMetadataFromResource(metadataFile);
    }

    /**
     * <p> 元数据调整
     */
    protected List<DeployMetadata> modifyMetadata(List<DeployMetadata> deployMetadata, LocalCurrencyConfigVO[] configs) {
        //1. 修改字段
        //2. 子类可追加其他调整，如字段可见性
        List<IModifyParam> params = getMetadataModifyParams(configs);
        // With no parameters, the loaded metadata is returned unchanged.
        if (CollectionUtils.isNotEmpty(params)) {
            for (DeployMetadata deployMeta : deployMetadata) {
                MetadataServiceHelper.modify(deployMeta, params.toArray(new IModifyParam[0]));
            }
        }
        return deployMetadata;
    }

    protected List<IModifyParam> getMetadataModifyParams(LocalCurrencyConfigVO[] configs) {
        // The list is mutable so that overrides can append to it; capacity two fits one extra
        // parameter.
        List<IModifyParam> params = new ArrayList<>(2);
        FieldNameModifyParam modifyParam = new FieldNameModifyParam(getFieldNames(configs));
        params.add(modifyParam);
        return params;
    }

    /**
     * <p> 元数据字段调整
     */
    protected abstract List<FieldName> getFieldNames(LocalCurrencyConfigVO[] configs);

    /**
     * <p> 字段扩展 DDL
     */
    protected abstract List<DBSchemaSqlFile> getSQLFiles(LocalCurrencyConfigVO[] configs);

    @Override
    public void asyncCheckDDL(LocalCurrencyConfigVO[] configs) {
        // Unlike the table DDL in deploy, this runs without a new transaction and without an
        // empty-config guard.
        DBSchemaServiceHelper.execute(getAsyncSqlFiles(configs));
    }

    protected abstract List<DBSchemaSqlFile> getAsyncSqlFiles(LocalCurrencyConfigVO[] configs);
}
