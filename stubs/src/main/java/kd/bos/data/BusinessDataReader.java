// Stand-in for the host platform: loads data entities of an annotated class by primary key (beans saved in memory, else rows of its H2 table).
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.DataStore;

public class BusinessDataReader {

    /** The objects with these keys: beans saved for the type, the others read from the type's table. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        List<Object> found = new ArrayList<>();
        List<Object> unsaved = new ArrayList<>();
        for (Object pk : pks) {
            Object bean = DataStore.findBean(type.getName(), pk);
            if (bean != null) {
                found.add(bean);
            } else {
                unsaved.add(pk);
            }
        }
        if (!unsaved.isEmpty()) {
            found.addAll(read((DynamicObjectType) type, type.getPrimaryKey().getAlias(), unsaved.toArray()));
        }
        return found.toArray();
    }

    /**
     * The rows of the type's table whose column holds one of the values, each made a new instance
     * field by field (the column named by each property's alias); a collection gets the rows of its
     * item table that hold the row's key in the same column as the key (e.g. FID).
     */
    private static List<Object> read(DynamicObjectType type, String column, Object[] values) {
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        if (type.getAlias() == null || !DB.exitsTable(route, type.getAlias())) {
            return Collections.emptyList();
        }
        String keyColumn = type.getPrimaryKey().getAlias();
        DataSet rows = DB.queryDataSet(BusinessDataReader.class.getName(), route,
                new SqlBuilder().append("select * from " + type.getAlias() + " where").appendIn(column, values));
        List<Object> result = new ArrayList<>();
        for (Row row : rows) {
            Object instance = type.createInstance();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    p.setValue(instance, new ArrayList<>(read(((DynamicCollectionProperty) p).getItemType(), keyColumn,
                            new Object[] {row.get(keyColumn)})));
                } else if (p.getAlias() != null && rows.getRowMeta().getFieldIndex(p.getAlias()) >= 0) {
                    p.setValue(instance, ObjectConverter.convert(row.get(p.getAlias()), p.getPropertyType(), false));
                }
            }
            result.add(instance);
        }
        return result;
    }

    /** References are held as objects in memory already, so there is nothing to load. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
