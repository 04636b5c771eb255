/*
 * Caches full-text updater and query connectors per full index name, and converts ORM QFilter
 * conditions into full-text FTFilter conditions. The singleton instance holds two concurrent maps
 * keyed by buildIndexFullName. Getters fill these maps lazily with double-checked locking,
 * reloadFullTextClient overwrites entries, and clear empties one map. Conversion runs from
 * convertQFilterToESFilter through QFilterBuilder.collectFilterInfos. Each filter's property is
 * mapped to an index field and type, wildcards are trimmed on string text-match operators, and the
 * operator is mapped by convertFilterQCP. cloneFTValue rebuilds a value in its language, pinyin or
 * normal form.
 */
package kd.fi.bd.indexing.es;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.storage.highlevel.HighLevelAccess;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.filter.WildcardMatcher;
import kd.fi.bd.util.filter.WildcardPositionEnum;

public class ElasticSearchHelper {

    /**
     * Keyed by the full index name from buildIndexFullName, while the factory is still called with
     * the name the caller passed in.
     */
    private final Map<String, FullTextUpdater> esConnectorUpdaterMap = new ConcurrentHashMap<>(4);
    private final Map<String, FullTextQuery> esConnectorQueryMap = new ConcurrentHashMap<>(4);

    public enum ESConnectorType {
        Updater,
        Query;
    }

    /**
     * Single shared instance; the private constructor keeps it the only one, so all callers share
     * the same two caches.
     */
    public static final ElasticSearchHelper instance = new ElasticSearchHelper();

    private ElasticSearchHelper() {
    }

    /**
     * Each clear holds the same map lock the getters take before inserting, so a clear never falls
     * between a getter's locked re-check and its put. A null cacheType makes the switch throw
     * NullPointerException.
     */
    public void clear(ESConnectorType cacheType) {
        switch (cacheType) {
            case Updater:
                synchronized (esConnectorUpdaterMap) {
                    esConnectorUpdaterMap.clear();
                }
                break;
            case Query:
                synchronized (esConnectorQueryMap) {
                    esConnectorQueryMap.clear();
                }
                break;
        }
    }

    @Deprecated
    public FullTextUpdater getFullTextUpdater(String indexName) {
        String fullIndexName = buildIndexFullName(indexName);
        FullTextUpdater updater = esConnectorUpdaterMap.get(fullIndexName);
        // The first read is unlocked for speed. The map is read again under the lock so that two
        // threads racing on the same index create and store only one updater.
        if (updater == null) {
            synchronized (esConnectorUpdaterMap) {
                if ((updater = esConnectorUpdaterMap.get(fullIndexName)) == null) {
                    esConnectorUpdaterMap.put(fullIndexName, updater = FullTextFactory.getFullTextUpdater(indexName));
                }
            }
        }
        return updater;
    }

    /**
     * 获取ES Query对象
     *
     * @param esIndexName 全文检索支持对象
     * @return {@linkplain FullTextQuery}
     */
    @Deprecated
    public FullTextQuery getFullTextQuery(String esIndexName) {
        String fullIndexName = buildIndexFullName(esIndexName);
        FullTextQuery fullTextQuery = esConnectorQueryMap.get(fullIndexName);
        // Same double-checked pattern as getFullTextUpdater, guarded by the query map's own lock.
        if (fullTextQuery == null) {
            synchronized (esConnectorQueryMap) {
                if ((fullTextQuery = esConnectorQueryMap.get(fullIndexName)) == null) {
                    esConnectorQueryMap.put(fullIndexName, fullTextQuery = FullTextFactory.getFullTextQuery(esIndexName));
                }
            }

        }
        return fullTextQuery;
    }

    @Deprecated
    public void reloadFullTextClient(String esIndexName) {
        // Entries are replaced unconditionally, so later getters return the new clients. The two
        // maps are updated under separate locks, so a reader can briefly get a new updater paired
        // with an old query object.
        synchronized (esConnectorUpdaterMap) {
            esConnectorUpdaterMap.put(buildIndexFullName(esIndexName), FullTextFactory.getFullTextUpdater(esIndexName));
        }
        synchronized (esConnectorQueryMap) {
            esConnectorQueryMap.put(buildIndexFullName(esIndexName), FullTextFactory.getFullTextQuery(esIndexName));
        }
    }

    public static boolean isIndexExist(String esIndexName) {
        // A REST client is created for the entity name, and the existence check uses the full
        // "_data" name, the same key the caches use.
        return HighLevelAccess.isIndexExist(HighLevelAccess.createRestHighLevelClient(esIndexName), buildIndexFullName(esIndexName));
    }

    public static String buildIndexFullName(String esIndexEntityName) {
        return CommonUtil.getIndexNamePrefix(esIndexEntityName) + "_data";
    }

    @Deprecated
    public static Map<String, String> getSystemConfiguredESIndex(String subPrefix) {
        Map<String, String> result = new HashMap<>(1);
        return result;
    }

    @SuppressWarnings({"unchecked", "boxing"})
    public static Map<String, String> getRegisteredESIndexesInfo(String... esIndexes) {
        // A null or empty argument yields an empty map and no service lookups.
        if (ArrayUtils.isEmpty(esIndexes)) {
            return new HashMap<>(1);
        }
        // The LinkedHashMap keeps the argument order. Indexes without server config are left out,
        // and a repeated name keeps a single entry.
        Map<String, String> result = new LinkedHashMap<>(esIndexes.length);
        String esPrefix = "elasticsearch.server.";
        for (String esIndex : esIndexes) {
            Optional<Map<String, String>> config =
                    ESServiceHelper.getServerConfig(esIndex);
            // The value is the whole server config map serialized as a JSON string.
            config.ifPresent(x -> result.put(esIndex, SerializationUtils.toJsonString(x)));
        }
        return result;
    }

    /**
     * Matching ignores case, so "LIKE" and "like" behave alike, and a null operator throws
     * NullPointerException. Every text operator (like, ilike, exists, match, ftlike) returns the
     * caller's forced match mode. Negative operators and anything unknown throw
     * IllegalArgumentException.
     */
    public static FTCompare convertFilterQCP(String srcQcp, ESTextMatchModeEnum forceMatchMode) {
        switch (srcQcp.toLowerCase()) {
            case "like":
            case "ilike":
                return forceMatchMode.getValue();
            case "in":
                return FTCompare.IN;
            case "=":
                return FTCompare.EQ;
            case ">":
            case ">=":
                return FTCompare.GT;
            case "<":
            case "<=":
                return FTCompare.LT;
            case "exists":
            case "match":
            case "ftlike":
                return forceMatchMode.getValue();
            case "not in":
            case "!=":
            case "<>":
            case "is null":
            case "not exists":
            case "not like":
                throw new IllegalArgumentException("Unsupported Query Operator: " + srcQcp);
            case "is not null":
                return FTCompare.NOTNULL;
            default:
                throw new IllegalArgumentException("Unsupported Query Operator: " + srcQcp);
        }
    }

    public static void convertQFilterToESFilter(
            ESTextMatchModeEnum textMatchMode,
            Map<String, PairTuple<String, FTDataType>> esFilterProps,
            BiConsumer<FTFilter, Integer> convertProcFunc,
            Collection<QFilter> srcFilters) {
        // If any required input is null or empty, the method returns at once and the callback is
        // never invoked.
        if (convertProcFunc == null || srcFilters == null || srcFilters.isEmpty() ||
                esFilterProps == null || esFilterProps.isEmpty()) {
            return;
        }
        // The mapped property names are passed as the last argument; the callback receives each
        // filter with its index.
        QFilterBuilder.collectFilterInfos(srcFilters, (filter, index) -> {
            // The tuple key is the index field name and its value the full-text data type used for
            // the FTValue.
            PairTuple<String, FTDataType> esProp =
                    esFilterProps.get(filter.getProperty());
            Object value = filter.getValue();
            // Only string fields with a text-match operator have wildcards trimmed, using
            // WildcardPositionEnum.Pre_Suffix. Other types, and "=" on strings, keep the value
            // unchanged.
            if (FTDataType.STRING.equals(esProp.getValue())) {
                switch (filter.getCP().toLowerCase()) {
                    case "like":
                    case "ilike":
                    case "match":
                    case "ftlike":
                        value = WildcardMatcher.trimWildcardKeys(WildcardPositionEnum.Pre_Suffix, value);
                        break;
                }
            }
            FTValue ftValue;
            // A Collection value, such as one from "in", becomes a multi-valued FTValue. Any other
            // value, null included, is wrapped in a one-element array.
            if (value instanceof Collection) {
                ftValue = FTValue.normal(esProp.getValue(), ((Collection<?>) value).toArray());
            } else {
                ftValue = FTValue.normal(esProp.getValue(), new Object[]{value});
            }
            // The operator still comes from the original QFilter, so an unsupported operator
            // throws from convertFilterQCP at this point.
            convertProcFunc.accept(new FTFilter(esProp.getKey(), convertFilterQCP(filter.getCP(),
                            textMatchMode),
                    ftValue), index);
        }, esFilterProps.keySet().toArray(new String[0]));
    }

    public static void convertQFilterToESFilter(
            ESTextMatchModeEnum textMatchMode, Map<String, PairTuple<String, FTDataType>> esFilterProps,
            BiConsumer<FTFilter, Integer> convertProcFunc,
            QFilter... srcFilters) {
        // Empty varargs become an empty list, which returns early; an explicit null array makes
        // Arrays.asList throw.
        convertQFilterToESFilter(textMatchMode, esFilterProps, convertProcFunc, Arrays.asList(srcFilters));
    }

    public static List<FTFilter> convertQFilterToESFilter(
            ESTextMatchModeEnum textMatchMode,
            Map<String, PairTuple<String, FTDataType>> esFilterProps,
            Collection<QFilter> srcFilters) {
        // Filters are kept in callback order, and the index argument is dropped.
        List<FTFilter> esFilters = new LinkedList<>();
        convertQFilterToESFilter(textMatchMode, esFilterProps,
                (f, i) -> esFilters.add(f), srcFilters);
        return esFilters;
    }

    /**
     * Null in, null out. Language and pinyin values are re-enumerated into String arrays, while
     * normal values pass getValues() as returned with the same data type.
     */
    public static FTValue cloneFTValue(FTValue src) {
        if (src == null) return null;
        FTValue newValue;
        if (src.isLang()) {
            newValue = FTValue.lang(
                    src.getLang(),
                    IDataValueUtil.enumerateObjectToArray(
                            src.getValues(), String.class));
        } else if (src.isPinyin()) {
            newValue = FTValue.pinyin(
                    IDataValueUtil.enumerateObjectToArray(
                            src.getValues(), String.class));
        } else {
            newValue = FTValue.normal(src.getDataType(), src.getValues());
        }
        return newValue;
    }

}
