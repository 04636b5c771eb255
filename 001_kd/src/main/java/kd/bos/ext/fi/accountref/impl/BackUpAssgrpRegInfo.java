/*
 * Carries one registration row read from bd_assisttype_reginfo and runs the replacement or
 * recovery it names. The pluginname field holds a class name that is loaded by reflection and
 * instantiated through its no-argument constructor. The other fields are handed to that instance
 * unchanged. Each run happens inside a TX.required handle. A registration without a plugin name is
 * logged and skipped, and an instance that is not an AbstractAssgrpReplaceService does nothing.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * @Description 辅助核算备份信息seting类
 */

class BackUpAssgrpRegInfo {

    private static Log logger = LogFactory.getLog(BackUpAssgrpRegInfo.class);
    private long id;
    private String metadata;
    private String entryName;
    private String accountField;
    private String assgrpfield;
    private String subentryassgrp;
    private String rowidfield;
    /**
     * Fully qualified class name of the plugin; surrounding whitespace is trimmed before the class
     * is loaded.
     */
    private String pluginname;

    BackUpAssgrpRegInfo() {}

    /**
     * Copies the registration columns into the fields. A null row leaves every field at its
     * default (id 0, strings null), so such an instance later logs and skips in both run methods.
     */
    BackUpAssgrpRegInfo(DynamicObject regInfo) {
        if (regInfo == null) {
            return;
        }
        this.id = regInfo.getLong("id");
        this.metadata = regInfo.getString("metadata_id");
        this.entryName = regInfo.getString("entryName");
        this.accountField = regInfo.getString("accountField");
        this.assgrpfield = regInfo.getString("assgrpfield");
        this.subentryassgrp = regInfo.getString("subentryassgrp");
        this.rowidfield = regInfo.getString("rowidfield");
        this.pluginname = regInfo.getString("pluginname");
    }

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    String getMetadata() {
        return metadata;
    }

    void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    String getEntryName() {
        return entryName;
    }

    void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    String getAccountField() {
        return accountField;
    }

    void setAccountField(String accountField) {
        this.accountField = accountField;
    }

    String getAssgrpfield() {
        return assgrpfield;
    }

    void setAssgrpfield(String assgrpfield) {
        this.assgrpfield = assgrpfield;
    }

    String getSubentryassgrp() {
        return subentryassgrp;
    }

    void setSubentryassgrp(String subentryassgrp) {
        this.subentryassgrp = subentryassgrp;
    }

    String getRowidfield() {
        return rowidfield;
    }

    void setRowidfield(String rowidfield) {
        this.rowidfield = rowidfield;
    }

    String getPluginname() {
        return pluginname;
    }

    void setPluginname(String pluginname) {
        this.pluginname = pluginname;
    }

    /**
     * 根据注册元数据开启事务和入参执行具体的实现插件中的替换逻辑。
     * 
     * @param oriEntity 原始单据。
     * @param entryIds 符合要求的分录行。
     * 
     */
    void replaceAccountAssgrp(List<DynamicObject> oriEntity, Set<Long> entryIds) {
        if (pluginname == null || StringUtils.isEmpty(pluginname)) {
            logger.info("no plugin  metadata:" + this.metadata);
            return;
        }
        try {
            try (TXHandle tx = TX.required()) {
                try {
                    // A new instance is created on every call, so anything it collects in
                    // replaceAccountAssgrp is available only to the afterReplaceAccountAssgrp call
                    // on that same instance.
                    Object newInstance = Class.forName(pluginname.trim()).newInstance();
                    if (newInstance instanceof AbstractAssgrpReplaceService) {
                        AbstractAssgrpReplaceService service = (AbstractAssgrpReplaceService)newInstance;
                        service.replaceAccountAssgrp(oriEntity, this.entryName, this.accountField, this.assgrpfield,
                            this.subentryassgrp, this.rowidfield, entryIds);
                        // Reached only after replaceAccountAssgrp returns normally, still inside
                        // the transaction.
                        service.afterReplaceAccountAssgrp();
                    }
                } catch (Exception e) {
                    // A failure in loading the class, creating it, or either call marks the
                    // transaction for rollback before the handle closes, then surfaces as a
                    // KDException with systemError.
                    tx.markRollback();
                    logger.error(e.getMessage(), e);
                    throw new KDException(e, BosErrorCode.systemError, new Object[] {});
                }
            }
        } catch (Exception e) {
            // The outer catch also receives the KDException thrown above and any error from
            // closing the handle; it logs them again and wraps them in another KDException.
            logger.error(e.getMessage(), e);
            throw new KDException(e, BosErrorCode.systemError, new Object[] {});
        }
    }

    /**
     * 
     * @Description 恢复原始值
     * @param dataEntity
     * @param entryIds
     * @return void
     */
    void recoverAccountAssgrp(List<DynamicObject> dataEntity, Set<Long> entryIds) {
        if (pluginname == null || StringUtils.isEmpty(pluginname)) {
            logger.info("no plugin  metadata:" + this.metadata);
            return;
        }
        try {
            try (TXHandle tx = TX.required()) {
                try {
                    String trim = pluginname.trim();
                    // The name is checked again after trimming; an all-whitespace name returns
                    // inside the transaction without a rollback mark.
                    if (StringUtils.isEmpty(trim)) {
                        return;
                    }
                    Class<?> clazz = Class.forName(trim);
                    Object newInstance = clazz.newInstance();
                    // Recovery calls no after-hook, and it passes the registered metadata name as
                    // well.
                    if (newInstance instanceof AbstractAssgrpReplaceService) {
                        AbstractAssgrpReplaceService service = (AbstractAssgrpReplaceService)newInstance;
                        service.recoverAccountAssgrp(dataEntity, metadata, this.entryName, this.accountField,
                            this.assgrpfield, this.subentryassgrp, this.rowidfield, entryIds);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error(e.getMessage(), e);
                    throw new KDException(e, BosErrorCode.systemError, new Object[] {});
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, BosErrorCode.systemError, new Object[] {});
        }
    }

}
