/*
 * Holds the state of one Elasticsearch full-text query over an index. It keeps a mapping from
 * QFilter property names to ES property names and types, the ES filters built so far, the filter
 * texts, the selected and sort properties, and two paging trackers indexed by FINAL_QUERY_INFO and
 * ES_QUERY_INFO. It also holds callbacks that turn FTRowData rows into E and validate those rows
 * into T. Register mappings before calling addESFilters, because conversion reads the mapping at
 * call time. reset clears the per-query filters, texts, mapping, selected properties and paging.
 * Sort properties, callbacks, original filters and the pageSize field are left as they are.
 */
package kd.fi.bd.model.indexing.context.es;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.util.data.IDataValueUtil;

public class ESIndexQueryTextContext<E, T extends IExIndexQueryResult> implements Serializable {

    /**
     * Defaults to true; this class only stores it through its accessors.
     */
    private boolean testESQueryExceedLimit = true;

    private String indexName;

    /**
     * Set in the constructor from the DB route key of the entity named by esQueryTarget.
     */
    private DBRoute validateDBRoute;

    private String esQueryTarget;

    private List<String> esSelectedProps;

    private List<String> esSortProps;

    /**
     * Key is the QFilter property name; value pairs the ES property name with its ES data type.
     */
    private Map<String, PairTuple<String, FTDataType>> qFilterToEsFilterMapping;

    private List<FTFilter> esQueryFilters;

    /**
     * Keeps insertion order and drops duplicate texts.
     */
    private Set<String> filterTexts;

    public static final int FINAL_QUERY_INFO = 0;

    public static final int ES_QUERY_INFO = 1;

    /**
     * Always two trackers, one per index constant above, each created with the constructor's page
     * size.
     */
    private QueryPageInfo[] queryInfos;

    /**
     * Receives this context and the extracted rows and produces the result of type T.
     */
    private BiFunction<ESIndexQueryTextContext, List<E>, T> esQueryResultValidator;

    private T externalIndexQueryResult;

    private List<QFilter> originalFilters;

    private Function<List<FTRowData>, List<E>> esResultExtrator;

    private ESTextMatchModeEnum textMatchMode;

    private int pageSize;

    /**
     * Only stored and returned here.
     */
    private int totalPageCnt;

    /**
     * 传入的filter是不是已经被转换，不需要再次转换
     */
    private boolean isFilterConverted = true;

    /**
     * The entity metadata lookup runs here, so esQueryTarget has to resolve to an entity type when
     * the context is built.
     */
    public ESIndexQueryTextContext(String indexName, String esQueryTarget, int pageSize, int totalPageCnt, ESTextMatchModeEnum textMatchMode, T externalIndexQueryResult) {
        this.pageSize= pageSize;
        this.totalPageCnt = totalPageCnt;
        this.queryInfos = new QueryPageInfo[2];
        for(int i = 0; i < queryInfos.length; i++)
            queryInfos[i] = new QueryPageInfo(pageSize);

        this.indexName = indexName;
        this.esQueryTarget = esQueryTarget;
        this.textMatchMode = textMatchMode;

        this.validateDBRoute = DBRoute.of(EntityMetadataCache.getDataEntityType(esQueryTarget).getDBRouteKey());

        this.esSelectedProps = new LinkedList<>();
        this.esQueryFilters = new LinkedList<>();
        this.filterTexts =  new LinkedHashSet<>(1);

        this.qFilterToEsFilterMapping = new HashMap<>(2);

        this.externalIndexQueryResult = externalIndexQueryResult;
    }

    /**
     * Reuses the same context for a new query. Only the trackers take the new page size; the
     * pageSize field keeps its old value.
     */
    public ESIndexQueryTextContext reset(int pageSize) {
        for(QueryPageInfo queryPageInfo : queryInfos)
            queryPageInfo.reset(pageSize);
        esQueryFilters.clear();
        filterTexts.clear();
        qFilterToEsFilterMapping.clear();
        esSelectedProps.clear();
        return this;
    }

    public ESIndexQueryTextContext addQFilterToESFilterMapping(String qfilterPropName, String esFitlerPropName, FTDataType esPropType) {

        // A second mapping for the same QFilter name replaces the first.
        qFilterToEsFilterMapping.put(qfilterPropName, new PairTuple<>(esFitlerPropName, esPropType));
        return this;
    }

    /**
     * Uses the same name on the QFilter and ES sides.
     */
    public ESIndexQueryTextContext addQFilterToESFilterMapping(String qfilterPropName, FTDataType esPropType){
        return addQFilterToESFilterMapping(qfilterPropName, qfilterPropName, esPropType);
    }

    /**
     * Converts using the current match mode and mapping, appends the results to the accumulated
     * filters, and returns only the newly converted ones. Mappings added later do not change
     * filters already converted.
     */
    public List<FTFilter> addESFilters(Collection<QFilter> srcFilter){
        final List<FTFilter> esFilters = ElasticSearchHelper.convertQFilterToESFilter(textMatchMode, qFilterToEsFilterMapping, srcFilter);
        esQueryFilters.addAll(esFilters);
        return esFilters;
    }

    public List<FTFilter> addESFilters(QFilter... srcFilter){
        // A null or empty argument adds nothing and returns the shared immutable empty list.
        if(srcFilter != null && srcFilter.length > 0 ) {
            return addESFilters(Arrays.asList(srcFilter));
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Wraps the values with FTValue.normal for the given type, then appends the new filter and
     * returns it.
     */
    public FTFilter addESFilter(String property, FTCompare cp, FTDataType dataType, Object...  values) {
        final FTFilter esFilter = new FTFilter(property, cp, FTValue.normal(dataType, values));
        esQueryFilters.add(esFilter);
        return esFilter;
    }

    public ESIndexQueryTextContext addESFilter(FTFilter esFilter) {
        esQueryFilters.add(esFilter);

        return this;
    }

    public ESIndexQueryTextContext addESFilterText(String filterText) {
        filterTexts.add(filterText);
        return this;
    }

    /**
     * Only 0 and 1 are valid indexes; any other value throws ArrayIndexOutOfBoundsException.
     */
    public QueryPageInfo getQueryPageInof(int queryInfoType) {
        return queryInfos[queryInfoType];
    }

    /**
     * Copies the first filter's property, comparison and value into a new FTFilter and calls and()
     * on that copy for each later filter; the return value of and() is not used. For filters A, B,
     * C this gives copy(A) with B and C added. Returns null when no filters exist.
     */
    public FTFilter getSingleESQueryFilter() {
        FTFilter finalEsQueryFilter = null;
        for(FTFilter f : esQueryFilters) {
            if(finalEsQueryFilter == null)
                finalEsQueryFilter = new FTFilter(f.getProperty(), f.getCp(), f.getValue());
            else
                finalEsQueryFilter.and(f);
        }

        return finalEsQueryFilter;
    }

    /**
     * Returns false and adds nothing when given no properties.
     */
    public boolean addESSelectedProps(String...esProps) {
        if(esProps != null && esProps.length > 0) {
            esSelectedProps.addAll(Arrays.asList(esProps));
            return true;
        }
        return false;
    }

    public String buildESSelectString() {
        return IDataValueUtil.iteratorToString(esSelectedProps.iterator(), ",", null, true);
    }

    public String[] getESSortProps() {
        // Returns null rather than an empty array when no sort properties exist.
        return esSortProps != null && !esSortProps.isEmpty() ? esSortProps.toArray(new String[0]) : null;
    }

    public ESIndexQueryTextContext<E, T> addSortProp(String...  sortProps) {
        if (sortProps != null && sortProps.length > 0 ) {
            // The list is created lazily on the first non-empty call; reset does not clear it.
            if(esSortProps == null)
                esSortProps = new LinkedList<>();

            esSortProps.addAll(Arrays.asList(sortProps));
        }

        return this;
    }

    public List<String> getEsSelectedProps() {
        return esSelectedProps;
    }

    /**
     * The list passed here is the one later appended to and cleared by reset, so it has to be
     * modifiable.
     */
    public ESIndexQueryTextContext<E, T> setEsSelectedProps(List<String> esSelectedProps) {
        this.esSelectedProps = esSelectedProps;
        return this;
    }

    public String getIndexName() {
        return indexName;
    }

    public ESIndexQueryTextContext setIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public String getEsQueryTarget() {
        return esQueryTarget;
    }

    public ESIndexQueryTextContext setEsQueryTarget(String esQueryTarget) {
        this.esQueryTarget = esQueryTarget;
        return this;
    }

    public Map<String, PairTuple<String, FTDataType>> getqFilterToEsFilterMapping() {
        return qFilterToEsFilterMapping;
    }

    /**
     * The map passed here receives later mappings and is cleared by reset, so it has to be
     * modifiable.
     */
    public ESIndexQueryTextContext setqFilterToEsFilterMapping(Map<String, PairTuple<String, FTDataType>> qFilterToEsFilterMapping) {
        this.qFilterToEsFilterMapping = qFilterToEsFilterMapping;
        return this;
    }

    public QueryPageInfo[] getQueryInfos() {
        return queryInfos;
    }

    /**
     * getQueryPageInof and reset work on whatever array is set here.
     */
    public void setQueryInfos(QueryPageInfo[] queryInfos) {
        this.queryInfos = queryInfos;
    }

    public BiFunction<ESIndexQueryTextContext, List<E>, T> getEsQueryResultValidator() {
        return esQueryResultValidator;
    }

    public DBRoute getValidateDBRoute() {
        return validateDBRoute;
    }

    public void setValidateDBRoute(DBRoute validateDBRoute) {
        this.validateDBRoute = validateDBRoute;
    }

    public ESIndexQueryTextContext setEsQueryResultValidator(BiFunction<ESIndexQueryTextContext, List<E>, T> esQueryResultValidator) {
        this.esQueryResultValidator = esQueryResultValidator;
        return this;
    }

    public T getExternalIndexQueryResult() {
        return externalIndexQueryResult;
    }

    public void setExternalIndexQueryResult(T externalIndexQueryResult) {
        this.externalIndexQueryResult = externalIndexQueryResult;
    }

    public Set<String> getFilterTexts() {
        return filterTexts;
    }

    /**
     * The set passed here is cleared by reset and added to by addESFilterText.
     */
    public ESIndexQueryTextContext setFilterTexts(Set<String> filterTexts) {
        this.filterTexts = filterTexts;
        return this;
    }

    public List<FTFilter> getEsQueryFilters() {
        return esQueryFilters;
    }

    /**
     * The list passed here is the one getSingleESQueryFilter combines and reset clears.
     */
    public void setEsQueryFilters(List<FTFilter> esQueryFilters) {
        this.esQueryFilters = esQueryFilters;
    }

    public Function<List<FTRowData>, List<E>> getEsResultExtrator() {
        return esResultExtrator;
    }

    public ESIndexQueryTextContext setEsResultExtrator(Function<List<FTRowData>, List<E>> esResultExtrator) {
        this.esResultExtrator = esResultExtrator;
        return this;
    }

    public List<QFilter> getOriginalFilters() {
        return originalFilters;
    }

    public ESIndexQueryTextContext setOriginalFilters(List<QFilter> originalFilters) {
        this.originalFilters = originalFilters;
        return this;
    }

    public ESTextMatchModeEnum getTextMatchMode() {
        return textMatchMode;
    }

    public boolean isTestESQueryExceedLimit() {
        return testESQueryExceedLimit;
    }

    public void setTestESQueryExceedLimit(boolean testESQueryExceedLimit) {
        this.testESQueryExceedLimit = testESQueryExceedLimit;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Does not change the trackers' page size; only reset(int) or the trackers' own setters do.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalPageCnt() {
        return totalPageCnt;
    }

    public void setTotalPageCnt(int totalPageCnt) {
        this.totalPageCnt = totalPageCnt;
    }

    public boolean isFilterConverted() {
        return isFilterConverted;
    }

    /**
     * Defaults to true; this class only stores it.
     */
    public void setFilterConverted(boolean filterConverted) {
        isFilterConverted = filterConverted;
    }
}
