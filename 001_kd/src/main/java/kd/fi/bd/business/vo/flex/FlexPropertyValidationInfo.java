/*
 * Bundles what is needed to check a flex property value: the entity id to look in, the name of its
 * id property, a fixed validation QFilter and a QFilterBuilder for extra conditions. The class
 * only stores these four references and neither builds nor applies the filters itself.
 */
package kd.fi.bd.business.vo.flex;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 辅助属性校验信息对象
 */
public class FlexPropertyValidationInfo {
    /**
     * 辅助属性
     */
    private String entityId;

    /**
     * 辅助属性ID字段
     */
    private String idProp;

    /**
     * 校验过滤条件
     */
    private QFilter validateFilter;

    /**
     * 增强过滤条件
     */
    private QFilterBuilder enhanceFilters;

    /**
     * References are kept as given, so later changes made to the passed QFilterBuilder are also
     * seen through getEnhanceFilters.
     */
    public FlexPropertyValidationInfo(String entityId, String idProp, QFilter validateFilter, QFilterBuilder enhanceFilters) {
        this.entityId = entityId;
        this.idProp = idProp;
        this.validateFilter = validateFilter;
        this.enhanceFilters = enhanceFilters;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public QFilter getValidateFilter() {
        return validateFilter;
    }

    public void setValidateFilter(QFilter validateFilter) {
        this.validateFilter = validateFilter;
    }

    public QFilterBuilder getEnhanceFilters() {
        return enhanceFilters;
    }

    public void setEnhanceFilters(QFilterBuilder enhanceFilters) {
        this.enhanceFilters = enhanceFilters;
    }

    public String getIdProp() {
        return idProp;
    }

    public void setIdProp(String idProp) {
        this.idProp = idProp;
    }
}
