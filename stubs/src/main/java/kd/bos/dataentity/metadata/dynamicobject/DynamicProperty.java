// Stand-in for the host platform: a named property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private Class<?> propertyType;
    private Object defaultValue;
    private LocaleString displayName;
    private transient IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Object getValue(Object dataEntity) {
        if (dataEntity instanceof DynamicObject) {
            return ((DynamicObject) dataEntity).get(name);
        }
        if (dataEntity == null || name == null || name.isEmpty()) {
            return null;
        }
        // a plain bean: read through its getter
        String cap = beanName(name);
        for (String m : new String[] {"get" + cap, "is" + cap}) {
            try {
                Method method = dataEntity.getClass().getMethod(m);
                return method.invoke(dataEntity);
            } catch (ReflectiveOperationException e) {
                // try the next form
            }
        }
        return null;
    }

    public void setValue(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            ((DynamicObject) dataEntity).set(name, value);
        } else if (dataEntity != null) {
            // a plain bean: write through its setter
            String setter = "set" + beanName(name);
            try {
                dataEntity.getClass().getMethod(setter, propertyType).invoke(dataEntity, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The name as it follows get/set/is in a bean's methods: JavaBeans keeps it as it is when its second letter is upper case (ePeriodId: getePeriodId). */
    private static String beanName(String name) {
        return name.length() > 1 && Character.isUpperCase(name.charAt(1)) ? name
                : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    public Object getDTValueFast(DynamicObject dataEntity) {
        return getValue(dataEntity);
    }

    public void setDTValueFast(DynamicObject dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
