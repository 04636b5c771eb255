// Stand-in for the host platform: a property of an entity type, reads/writes its value on an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
