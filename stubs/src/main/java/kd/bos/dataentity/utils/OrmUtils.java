// Stand-in for the host platform: entity type of an annotated class (its table, columns, key and entry classes) and deep copies of data entities.
package kd.bos.dataentity.utils;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class OrmUtils {

    private static final Map<Class<?>, IDataEntityType> TYPES = new HashMap<>();

    /**
     * The type of a bean class: named by the class, its alias the annotated table; one property per
     * annotated getter (alias the column, the one marked primary key as key), collections typed by
     * their item class.
     */
    public static synchronized IDataEntityType getDataEntityType(Class<?> type) {
        BeanType result = (BeanType) TYPES.get(type);
        if (result == null) {
            result = new BeanType(type);
            TYPES.put(type, result);
            DataEntityTypeAttribute table = type.getAnnotation(DataEntityTypeAttribute.class);
            if (table != null) {
                result.setAlias(table.tableName());
                result.setDBRouteKey(table.dbRouteKey());
            }
            for (Method getter : type.getMethods()) {
                String name = Introspector.decapitalize(getter.getName().replaceFirst("^(get|is)", ""));
                SimplePropertyAttribute column = getter.getAnnotation(SimplePropertyAttribute.class);
                CollectionPropertyAttribute rows = getter.getAnnotation(CollectionPropertyAttribute.class);
                if (column != null) {
                    DynamicSimpleProperty property = new DynamicSimpleProperty(name, getter.getReturnType(), null);
                    property.setAlias(column.alias());
                    result.addProperty(property);
                    if (column.isPrimaryKey()) {
                        result.primaryKey = property;
                    }
                } else if (rows != null) {
                    DynamicCollectionProperty property = new DynamicCollectionProperty(name,
                            (DynamicObjectType) getDataEntityType(rows.collectionItemPropertyType()));
                    property.setPropertyType(getter.getReturnType());
                    result.addProperty(property);
                }
            }
        }
        return result;
    }

    /** The two flags are passed on to CloneUtils as given. */
    public static Object clone(Object dataEntity, boolean flag1, boolean flag2) {
        return new CloneUtils(flag1, flag2).clone((DynamicObject) dataEntity);
    }

    /** A bean class's type: new instances are beans of the class. */
    private static final class BeanType extends DynamicObjectType {
        private static final long serialVersionUID = 1L;

        private final Class<?> beanClass;
        private ISimpleProperty primaryKey;

        BeanType(Class<?> beanClass) {
            super(beanClass.getName());
            this.beanClass = beanClass;
        }

        @Override
        public ISimpleProperty getPrimaryKey() {
            return primaryKey == null ? super.getPrimaryKey() : primaryKey;
        }

        @Override
        public Object createInstance() {
            try {
                return beanClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
