/*
 * Carries a list of field-name changes as a metadata modify parameter. It applies only to entity
 * design metadata.
 */
package kd.fi.bd.business.service.metadata.param;

import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.fi.bd.business.service.metadata.IModifyParam;
import kd.fi.bd.business.service.metadata.field.FieldName;

/**
 * <p> 元数据字段名称调整参数
 */
public class FieldNameModifyParam implements IModifyParam {

    /**
     * The constructor stores the caller's list as given, and getModifyArgs returns that same list.
     */
    private final List<FieldName> fieldNames;

    public FieldNameModifyParam(List<FieldName> fieldNames) {
        this.fieldNames = fieldNames;
    }

    @Override
    public List<FieldName> getModifyArgs() {
        return fieldNames;
    }

    @Override
    public boolean modifiable(AbstractDesignMeta meta) {
        // This is true for DesignEntityMeta or any subtype, and false for null.
        return meta instanceof DesignEntityMeta;
    }
}
