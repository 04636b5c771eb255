/*
 * Loads entities of one ORM type, either by primary key or by filter, through a
 * DataEntityCacheManager. A keyed load serves hits from the cache and reads misses with
 * BusinessDataReader. It then caches the entities it found and records the keys the database
 * lacks. A filtered load first gets a primary-key list from the cache or a query, then runs a
 * keyed load. In both cases the results follow the order of the requested keys.
 */
package kd.fi.bd.business.dao;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class DataLoaderPrivate<T> {

    /**
     * ORM metadata for the target class; its primary-key property is used to read each loaded
     * entity's key.
     */
    private final IDataEntityType type;

    private final DataEntityCacheManager cacheManager;

    protected DataLoaderPrivate(Class<T> source) {
        this.type = OrmUtils.getDataEntityType(source);
        this.cacheManager = new DataEntityCacheManager(type);
    }

    /**
     * The supplier lets a caller choose the cache manager instead of creating a new one for this
     * type.
     */
    protected DataLoaderPrivate(Class<T> source, Supplier<DataEntityCacheManager> dataEntityCacheManagerSupplier) {
        this.type = OrmUtils.getDataEntityType(source);
        this.cacheManager = dataEntityCacheManagerSupplier.get();
    }

    /**
     * Returns null when the key is null, cached as nonexistent, or not found in the database.
     */
    protected T loadSingle(Object pk) {
        return load(new Object[]{pk}).get(pk);
    }

    /**
     * 按 PK 加载数据，先查缓存，缓存未命中的再从数据库读取并写入缓存；
     * 不存在的 PK 记入缓存，返回值中不含这些 PK。
     *
     * @param pks
     * @param <P>
     * @return
     */
    protected <P> Map<P, T> load(P[] pks) {
        // Drops null keys and keys already cached as nonexistent, and collecting into a set
        // removes duplicates. For example, [3, null, 1, 3] becomes {1, 3}.
        Set<Object> availPks = Arrays.stream(pks)
                .filter(pk -> pk != null && !cacheManager.isNotExistPK(pk))
                .collect(Collectors.toSet());
        if (availPks.isEmpty()) return Collections.emptyMap();

        Map<P, T> dataMap = cacheManager.get(availPks.toArray());

        // subtract returns a new collection of cache misses, which the loop below shrinks.
        Collection<Object> notFoundPks = CollectionUtils.subtract(availPks, dataMap.keySet());
        if (notFoundPks.isEmpty()) {
            return orderByPks(pks, dataMap);
        }

        @SuppressWarnings("unchecked")
        T[] newDatas = (T[]) BusinessDataReader.load(notFoundPks.toArray(), this.type);
        if (ArrayUtils.isNotEmpty(newDatas)) {
            cacheManager.put(newDatas);
        }

        for (T newData : newDatas) {
            @SuppressWarnings("unchecked")
            P newDataPk = (P) this.type.getPrimaryKey().getValue(newData);
            dataMap.put(newDataPk, newData);
            notFoundPks.remove(newDataPk);
        }

        if (!notFoundPks.isEmpty()) {
            // Keys the database did not return are recorded, so later calls drop them at the first
            // filter without querying again.
            cacheManager.putNotExistPKs(notFoundPks.toArray());
        }

        // 返回顺序还是尽量遵循入参
        Map<P, T> result = new LinkedHashMap<>(dataMap.size());
        // Iterating the original keys restores their order. With a duplicate, the first position
        // is kept: keys [3, 1, 3] with both found give {3, 1}.
        for (P pk : pks) {
            T value = dataMap.get(pk);
            if (value != null) {
                result.put(pk, value);
            }
        }
        return result;
    }

    private <P> Map<P, T> orderByPks(P[] pks, Map<P, T> dataMap) {
        Map<P, T> ordered = new LinkedHashMap<>(dataMap.size());
        for (P pk : pks) {
            T value = dataMap.get(pk);
            if (value != null) {
                ordered.put(pk, value);
            }
        }
        return ordered;
    }

    /**
     * The list follows the key order from queryPrimaryKeys; keys without a loaded entity are left
     * out.
     */
    protected List<T> load(QFilter[] qFilters, String entityName, String orderBys, int top) {
        Object[] primaryKeys = queryPrimaryKeys(qFilters, entityName, orderBys, top).toArray();
        return new ArrayList<>(load(primaryKeys).values());
    }

    protected List<Object> queryPrimaryKeys(QFilter[] qFilters, String entityName, String orderBys, int top) {
        //组合qFilters,orderBys,top为一个伪qFilter，进行缓存
        QFilterBuilder fakeQFilterBuiler = QFilterBuilder.create(qFilters).add(QFilter.of("orderBys = ? and top = ?", orderBys, top));

        Object[] cachePks = cacheManager.getCachePks(fakeQFilterBuiler.toArray());
        // Null means no cache entry. A cached empty array returns an empty list without querying.
        if (cachePks != null) {
            return Lists.newArrayList(cachePks);
        }

        List<Object> result = QueryServiceHelper.queryPrimaryKeys(entityName, qFilters, orderBys, top);
        cacheManager.putCachePks(fakeQFilterBuiler.toArray(), result.toArray());

        return result;
    }
}
