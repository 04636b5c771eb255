/*
 * Reads gl_assist records by id through the business data cache and returns each id's assvals
 * string. An empty id collection returns an empty map without a query.
 */
package kd.fi.bd.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 核算维度值读取工具类
 */
public class FlexValueReader {

    private FlexValueReader() {

    }

    /**
     * 根据核算维度ID从缓存中获取核算维度map
     *
     * @param ids
     * @return
     */
    public static Map<Long, String> loadFromCache(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        return query(ids);
    }

    private static Map<Long, String> query(Collection<Long> notFindCacheIds) {
        Map<Object, DynamicObject> queryFromCache = BusinessDataServiceHelper.loadFromCache("gl_assist",
                "id,assvals",
                new QFilter("id", "in", notFindCacheIds).toArray());
        // Ids with no record are absent from the result; a repeated id keeps the later value.
        return queryFromCache.values().stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("assvals"), (o, n) -> n));
    }

}
