// Stand-in for the host platform: entity queries and id generation over the in-memory data store.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    private final Map<String, IDataEntityType> entityTypes = new HashMap<>();
    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public long genLongId(String entityOrTable) {
        return DataStore.newId();
    }

    public long[] genLongIds(String entityOrTable, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    /** Uses the given type (e.g. a clone with extra properties) for the entity in this ORM's queries. */
    public void setDataEntityType(String entityName, IDataEntityType type) {
        entityTypes.put(entityName, type);
    }

    public DynamicObjectType getDataEntityType(String entityName) {
        IDataEntityType t = entityTypes.get(entityName);
        return t instanceof DynamicObjectType ? (DynamicObjectType) t : EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.toCollection(entityName, DataStore.query(entityName, selectFields, filters, null, -1));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return DataStore.toDataSet(algoKey, DataStore.query(entityName, selectFields, filters, orderBys, top));
    }

    /** limit rows (all if limit <= 0) after skipping start rows. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit) {
        return DataStore.toDataSet(algoKey, DataStore.page(DataStore.query(entityName, selectFields, filters, orderBys, -1), start, limit));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, WithDistinctable distinct) {
        return DataStore.toDataSet(algoKey, DataStore.distinct(DataStore.query(entityName, selectFields, filters, orderBys, top)));
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null, -1).rows.size();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, WithDistinctable distinct) {
        return DataStore.distinct(DataStore.query(entityName, selectFields, filters, null, -1)).rows.size();
    }
}
