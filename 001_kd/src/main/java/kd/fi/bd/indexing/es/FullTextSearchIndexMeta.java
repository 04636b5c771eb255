/*
 * Describes one full-text index: its name, where source rows come from (a DB route and query
 * target), its primary key, and its value fields grouped by path prefix. It also turns each source
 * row into a BatchValue. Fields registered with addValueProp are flattened in order by
 * processProps into query field names and a comma-separated select list. refreashESConvertProps
 * must run before apply, and rows must carry the key first, followed by values in
 * getQueryProps(false) order. In entity mode, prefixed field paths are checked against entity
 * metadata.
 */
package kd.fi.bd.indexing.es;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.PropertyValue;
import kd.bos.util.StringUtils;

/**
 * 提供统一的处理方法.
 */
public class FullTextSearchIndexMeta implements Function<Row, BatchValue> {
    private String indexName;
    private DBRoute dbRoute;
    private String queryTarget;
    private MainEntityType srcDataEntityType;
    private MatchProperty pk;
    /**
     * Keyed by prefix path, with "" for top-level fields. Insertion order is kept, so the column
     * order stays stable between buildQueryString and apply.
     */
    private Map<String, List<MatchProperty>> valueProps;
    private Function<Row, Boolean> dataRowValidator;
    // ES-POJO转换用的属性缓存.
    private MatchProperty[] _convertPropCache;

    /**
     * The validator defaults to accepting every row. queryTarget, dbRoute and srcDataEntityType
     * stay null until a public constructor or setter fills them.
     */
    protected FullTextSearchIndexMeta(String indexName, String pkFieldName, FTDataType pkDataType) {
        this.indexName = indexName;
        valueProps = new LinkedHashMap<>(2);
        dataRowValidator = (x) -> true;
        this.pk = new MatchProperty(pkFieldName, pkDataType);
    }

    public FullTextSearchIndexMeta(String indexName, String entityName, String pkFieldName, FTDataType pkDataType) {
        this(indexName, pkFieldName, pkDataType);
        queryTarget = entityName;
        // A non-null srcDataEntityType marks entity mode: isDirectDBQuery becomes false, and the
        // DB route comes from the entity's route key.
        srcDataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        dbRoute = DBRoute.of(srcDataEntityType.getDBRouteKey());
    }

    public FullTextSearchIndexMeta(String indexName,
                                   DBRoute dbRoute, String queryTarget,
                                   String pkFieldName, FTDataType pkDataType) {
        this(indexName, pkFieldName, pkDataType);
        this.queryTarget = queryTarget;
        // No entity metadata is loaded, so addValueProp skips path validation and isDirectDBQuery
        // returns true.
        this.dbRoute = dbRoute;
    }

    @Override
    public String toString() {
        return "FullTextSearchIndexMeta{" +
                "indexName='" + indexName + '\'' +
                ", dbRoute=" + dbRoute +
                ", queryTarget='" + queryTarget + '\'' +
                ", srcDataEntityType=" + srcDataEntityType +
                ", pk=" + pk +
                ", valueProps=" + valueProps +
                ", dataRowValidator=" + dataRowValidator +
                '}';
    }

    /**
     * Walks the dot-separated prefix one segment at a time, and every segment must exist or a
     * KDBizException is thrown. Middle segments, and a final segment that is a collection, must be
     * DynamicCollectionProperty, and its item properties become the lookup set for the next step.
     * Example: prefix "entries" with field "amt", where entries is a collection, checks "amt"
     * among the entry item properties. A missing final field returns false rather than throwing.
     */
    public static boolean isValidEntityProp(MainEntityType srcDataEntityType,
                                            String fieldPrefix, String fieldName) {
        DataEntityPropertyCollection propertyCollection = srcDataEntityType.getProperties();
        String[] paths = fieldPrefix.split("\\.");
        for (int i = 0; i < paths.length; i++) {
            // 有可能返回结果是空的.
            IDataEntityProperty propertyBuf;
            if ((propertyBuf = propertyCollection.get(paths[i])) == null) {
                throw new KDBizException(
                        String.format("Invalid Property Name: %s in %s", paths[i], fieldPrefix));
            }
            // 中间路径必须是集合属性
            if (i < paths.length - 1 || propertyBuf instanceof DynamicCollectionProperty) {
                if (propertyBuf instanceof DynamicCollectionProperty) {
                    propertyCollection =
                            ((DynamicCollectionProperty) propertyBuf)
                                    .getDynamicCollectionItemPropertyType()
                                    .getProperties();
                } else {
                    throw new KDBizException(
                            String.format("Invalid Property Type: %s in %s " +
                                            "expect DynamicCollectionProperty, " +
                                            "but found %s", propertyBuf, fieldPrefix,
                                    propertyBuf.getClass()));
                }
            }
        }
        return propertyCollection != null ? propertyCollection.containsKey(fieldName) : false;
    }

    public FullTextSearchIndexMeta addValueProp(
            String fieldPrefix, String fieldName, FTDataType dataType) {
        // 防止脏数据被加入.
        if (dataType == null || StringUtils.isEmpty(fieldName)) {
            return this;
        }
        if (StringUtils.isEmpty(fieldPrefix)) {
            // An unprefixed field with the key's name (ignoring case) is dropped, since
            // processProps already emits the key first.
            if (fieldName.equalsIgnoreCase(pk.getPropertyName())) {
                // 去除无效情报.
                return this;
            }
        } else {
            // Path validation runs only in entity mode, and an invalid path throws instead of
            // being silently skipped.
            if (srcDataEntityType != null &&
                    !isValidEntityProp(srcDataEntityType, fieldPrefix, fieldName)) {
                throw new KDBizException(
                        String.format("Invalid Property Name: %s in %s", fieldName, fieldPrefix));
            }
        }
        // A null prefix is stored as "". Duplicates are not removed, so a field added twice is
        // emitted twice.
        valueProps.computeIfAbsent(fieldPrefix != null ?
                fieldPrefix : "", (v) -> new LinkedList<>()).add(new MatchProperty(fieldName, dataType));
        return this;
    }

    /**
     * The key is always emitted first with an empty prefix. Value fields follow in insertion
     * order, each with "prefix." prepended.
     */
    public void processProps(BiConsumer<String, MatchProperty> propertyBiConsumer) {
        propertyBiConsumer.accept("", pk);
        for (Map.Entry<String, List<MatchProperty>> en : valueProps.entrySet()) {
            String prefix = StringUtils.isEmpty(en.getKey()) ? "" : en.getKey() + ".";

            for (MatchProperty property : en.getValue()) {
                propertyBiConsumer.accept(prefix, property);
            }
        }
    }

    /**
     * Returns prefixed full names. With includePK false, the order matches the value columns apply
     * expects after the key.
     */
    public MatchProperty[] getQueryProps(boolean includePK) {
        List<MatchProperty> resultList = new LinkedList<>();
        processProps((prefix, prop) -> {
            // The primary key is matched by name ignoring case. It is skipped only under an empty
            // prefix, so prefixed fields with the same name are kept.
            if (!includePK && prefix.isEmpty()
                    && prop.getPropertyName().equalsIgnoreCase(pk.getPropertyName())) {
                return;
            }
            resultList.add(new MatchProperty(prefix + prop.getPropertyName(),
                    prop.getDataType()));
        });
        return resultList.toArray(new MatchProperty[0]);
    }

    /**
     * Example: key "id", top-level "name" and prefix "entry" with field "amt" give
     * "id,name,entry.amt", because the trailing comma is cut off.
     */
    public String buildQueryString() {
        StringBuilder buf = new StringBuilder();
        processProps((prefix, prop) -> {
            buf.append(prefix).append(prop.getPropertyName()).append(",");
        });
        int length = buf.length();
        return length > 0 ? buf.substring(0, length - 1) : "";
    }

    /**
     * Must be called after all addValueProp calls, because apply reads only this cache. Until the
     * first call the cache is null and apply throws NullPointerException.
     */
    public MatchProperty[] refreashESConvertProps() {
        return _convertPropCache = getQueryProps(false);
    }

    @Override
    public BatchValue apply(Row row) {
        // When the validator rejects a row, the method returns null to mark it as skipped.
        if (!dataRowValidator.apply(row)) return null;
        Object[] valueBuf;
        // An AbstractRow hands over its whole value array. Other rows copy the key plus one column
        // per cached field; with two cached fields, columns 0, 1 and 2 are read.
        if (row instanceof AbstractRow) {
            valueBuf = ((AbstractRow) row).values();
        } else {
            // 第一个值为主键
            valueBuf = new Object[_convertPropCache.length + 1];
            for (int i = 0; i <= _convertPropCache.length; i++) {
                valueBuf[i] = row.get(i);
            }
        }
        return this.apply(valueBuf);
    }

    public BatchValue apply(Object[] valueParams) {
        if (valueParams == null) return null;
        PropertyValue[] fetchValueBuf = new PropertyValue[_convertPropCache.length];
        int i = 0;
        // The left-side index is evaluated before ++i, so slot k receives valueParams[k+1]. With
        // two fields, slot 0 gets column 1, slot 1 gets column 2, and column 0 stays the key.
        for (MatchProperty prop : _convertPropCache) {
            fetchValueBuf[i] =
                    new PropertyValue(prop.getPropertyName(),
                            prop.getDataType(), valueParams[++i]);
        }
        // The key is always taken from position 0 of the array.
        return new BatchValue(valueParams[0], fetchValueBuf);
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public MatchProperty getPk() {
        return pk;
    }

    /**
     * A new key affects later processProps calls but not the conversion cache until
     * refreashESConvertProps runs again.
     */
    public void setPk(MatchProperty pk) {
        this.pk = pk;
    }

    /**
     * Returns the live map, so changes made through it affect later flattening.
     */
    public Map<String, List<MatchProperty>> getValueProps() {
        return valueProps;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getQueryTarget() {
        return queryTarget;
    }

    public void setQueryTarget(String queryTarget) {
        this.queryTarget = queryTarget;
    }

    public Function<Row, Boolean> getDataRowValidator() {
        return dataRowValidator;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public FullTextSearchIndexMeta setDataRowValidator(Function<Row, Boolean> dataRowValidator) {
        this.dataRowValidator = dataRowValidator;
        return this;
    }

    /**
     * True when the object was built with an explicit DB route and query target instead of an
     * entity name.
     */
    public boolean isDirectDBQuery() {
        return this.srcDataEntityType == null;
    }
}
