// Stand-in for the host platform: queries selected fields of stored entities (rows as DynamicObjects or a DataSet).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.toCollection(entityName, DataStore.query(entityName, selectFields, filters, orderBys, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.toDataSet(algoKey, DataStore.query(entityName, selectFields, filters, orderBys, top));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.contains(entityName, pk);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : DataStore.select(entityName, filters, orderBys, top)) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
        return queryPrimaryKeys(entityName, filters, orderBys, top);
    }
}
