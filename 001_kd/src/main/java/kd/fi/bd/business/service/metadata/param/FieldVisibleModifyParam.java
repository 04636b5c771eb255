/*
 * Carries a list of field-visibility settings as a metadata modify parameter. It applies only to
 * form design metadata, whereas field-name changes target entity metadata.
 */
package kd.fi.bd.business.service.metadata.param;

import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.fi.bd.business.service.metadata.IModifyParam;
import kd.fi.bd.business.service.metadata.field.FieldVisible;

/**
 * <p>元数据字段控制：可见性
 */
public class FieldVisibleModifyParam implements IModifyParam {

    private final List<FieldVisible> args;

    public FieldVisibleModifyParam(List<FieldVisible> args) {
        this.args = args;
    }

    @Override
    public List<FieldVisible> getModifyArgs() {
        return args;
    }

    @Override
    public boolean modifiable(AbstractDesignMeta meta) {
        // instanceof is false for null, so a null meta is reported as not modifiable.
        return meta instanceof DesignFormMeta;
    }
}
