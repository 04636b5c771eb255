/*
 * Static entry points over DataLoaderPrivate. Each call builds a new loader for the target class,
 * and every lookup goes through that loader's DataEntityCacheManager.
 */
package kd.fi.bd.business.dao;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BaseDataCommonDAO {

    public static <P, T> T loadSingle(P pk, Class<T> target) {
        return new DataLoaderPrivate<>(target).loadSingle(pk);
    }

    /**
     * Loads at most one row (top 1) in the given order and returns null when nothing matches.
     */
    public static <P, T> T loadSingle(String entityId, Class<T> target, QFilter[] qFilters, String orderBys) {
        List<T> values = load(entityId, target, qFilters, orderBys, 1);
        if (values.isEmpty()) return null;
        return values.get(0);
    }

    public static <P, T> Map<P, T> load(P[] pkIds, Class<T> target) {
        return new DataLoaderPrivate(target).load(pkIds);
    }

    public static <T> List<T> load(String entityId, Class<T> target, QFilter[] qFilters, String orderBys, int top) {
        return new DataLoaderPrivate(target).load(qFilters, entityId, orderBys, top);
    }

    /**
     * Returns only primary keys; the result is cached per combination of filters, order and top.
     */
    public static <T> List<T> queryPrimaryKeys(String entityId, Class<?> target, QFilter[] qFilters, String orderBys, int top) {
        return new DataLoaderPrivate(target).queryPrimaryKeys(qFilters, entityId, orderBys, top);
    }
}
