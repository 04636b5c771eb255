/*
 * Resolves cash-flow items in gl_cashflowitem to the version valid on a given date for an
 * accounting organisation. Period overloads turn a period id into that period's end date and
 * delegate to the date overloads. Single-item overloads wrap the map result in an Optional. Lookup
 * by number keeps rows whose start/end window covers the date and falls back to ancestor items for
 * misses. Lookup by id checks the loaded rows directly and re-resolves failures by number. The
 * remaining methods build version filters, list items by org or assist type, and delegate database
 * replacement.
 */
package kd.fi.bd.business.service;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.bd.business.vo.AssistEntryVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.cashflow.replace.CashFlowItemDBReplaceExecutor;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.collector.ExtCollectors;
import kd.fi.bd.util.filter.QFilterBuilder;

public class CashFlowItemServiceImpl implements ICashFlowItemService {
    private static final Log extLogger = ExtLogFactory.getLog(CashFlowItemServiceImpl.class, "[CashFlowItemServiceImpl]");

    /**
     * Entity key used by every query here and by each base-data filter, which limits rows to those
     * the org may use.
     */
    private static final String ENTITY_NAME = "gl_cashflowitem";

    /**
     * Set once in the constructor and used only to turn a period id into that period's end date,
     * which serves as the effective date.
     */
    private IPeriodService periodService;

    public CashFlowItemServiceImpl() {
        periodService = BDGLServiceFactory.getService(IPeriodService.class);
    }

    /**
     * @desc 根据会计组织和会计期间匹配对应版本的现金流量项目
     * @param itemNumber
     * @param orgId
     * @param periodId
     * @return
     */
    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long orgId, Long periodId) {
        // The always-true predicate means only the date window and org visibility decide the
        // match.
        return loadSingleForVersion(itemNumber, orgId, periodId, itemVO -> true);
    }

    /**
     * @desc 根据会计组织和会计期间匹配对应版本的现金流量项目, 可加额外过滤条件
     * @param itemNumber
     * @param orgId
     * @param periodId
     * @param extFilter
     * @return
     */
    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long orgId, Long periodId, Predicate<CashFlowItemVO> extFilter) {
        // Empty when the number resolves neither directly nor through an ancestor.
        return Optional.ofNullable(loadForVersion(new String[]{itemNumber}, orgId, periodId, extFilter).get(itemNumber));
    }

    /**
     * @desc 根据会计组织和生效时间匹配对应版本的现金流量项目
     * @param itemNumber
     * @param orgId
     * @param effectiveDate
     * @return
     */
    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long orgId, Date effectiveDate) {
        return loadSingleForVersion(itemNumber, orgId, effectiveDate, itemVO -> true);
    }

    /**
     * @desc 根据会计组织和生效时间匹配对应版本的现金流量项目, 可加额外过滤条件
     * @param itemNumber
     * @param orgId
     * @param effectiveDate
     * @return
     */
    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long orgId, Date effectiveDate, Predicate<CashFlowItemVO> extFilter) {
        return Optional.ofNullable(loadForVersion(new String[]{itemNumber}, orgId, effectiveDate, extFilter).get(itemNumber));
    }


    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long orgId, Long periodId) {
        return loadSingleForVersion(cashFlowItemId, orgId, periodId, itemVO -> true);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long orgId, Long periodId, Predicate<CashFlowItemVO> extFilter) {
        // The result is looked up by the id passed in. Through the number fallback, the returned
        // item may carry a different id.
        return Optional.ofNullable(loadForVersion(new Long[]{cashFlowItemId}, orgId, periodId, extFilter).get(cashFlowItemId));
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long orgId, Date effectiveDate) {
        return loadSingleForVersion(cashFlowItemId, orgId, effectiveDate, itemVO -> true);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long orgId, Date effectiveDate, Predicate<CashFlowItemVO> extFilter) {
        return Optional.ofNullable(loadForVersion(new Long[]{cashFlowItemId}, orgId, effectiveDate, extFilter).get(cashFlowItemId));
    }


    /**
     * @desc 根据会计组织和会计期间匹配指定编码对应版本的现金流量项目
     * @param itemNumbers
     * @param orgId
     * @param periodId
     * @return
     */
    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] itemNumbers, Long orgId, Long periodId) {
        return loadForVersion(itemNumbers, orgId, periodId, s -> true);
    }

    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] itemNumbers, Long orgId, Long periodId, Predicate<CashFlowItemVO> extFilter) {
        // The period's end date is the effective date, so a version must start on or before it and
        // end strictly after it.
        Date effectiveDate = periodService.loadSingle(periodId).getEndDate();
        return loadForVersion(itemNumbers, orgId, effectiveDate, extFilter);
    }

    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] itemNumbers, Long orgId, Date effectiveDate) {
        return loadForVersion(itemNumbers, orgId, effectiveDate, s -> true);
    }

    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] itemNumbers, Long orgId, Date effectiveDate, Predicate<CashFlowItemVO> extFilter) {
        extLogger.info("loadForVersion params---itemNumbers:{}, orgId:{}, effectiveDate:{}", new Object[]{itemNumbers, orgId, effectiveDate});
        // An empty input returns at once without querying.
        if(ArrayUtils.isEmpty(itemNumbers)) {
            return Collections.emptyMap();
        }
        QFilterBuilder baseQFilterBuilder = new QFilterBuilder();
        // The same builder is reused for the ancestor query, so both queries share the org
        // restriction.
        baseQFilterBuilder.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId));
        // Can return several rows per number, one for each version. Numbers with no row at all are
        // simply missing.
        List<CashFlowItemVO> cashFlowItemVOS = BaseDataCommonDAO.load(ENTITY_NAME, CashFlowItemVO.class,
                baseQFilterBuilder.toArray(new QFilter[]{new QFilter("number", "in", itemNumbers)}), "", -1);
        // The window is half-open: a version with startdate ≤ D < enddate matches. A version whose
        // enddate equals D is rejected, and one starting on D is accepted.
        Predicate<CashFlowItemVO> correctFilter = extFilter.and(item ->
                item.getStartDate().compareTo(effectiveDate) <= 0 && item.getEndDate().compareTo(effectiveDate) > 0);

        //当前层级未命中尝试向父级查找
        List<CashFlowItemVO> poppedItems = BDUtil.popFromCollection(cashFlowItemVOS, correctFilter.negate());
        // If two valid versions share a number, the later one in the list wins through the merge
        // function.
        Map<String, CashFlowItemVO> result = cashFlowItemVOS.stream().collect(Collectors.toMap(CashFlowItemVO::getNumber, cfItem -> cfItem, (o, n) -> n));
        //剔除已在其他版本中找到的编码
        poppedItems.removeIf(itemVO -> result.containsKey(itemVO.getNumber()));
        //全部命中的情况, 直接返回
        if(poppedItems.isEmpty()) {
            extLogger.info("all items found in current level, loadForVersion result---result:{}", result);
            return result;
        }
        // Maps each ancestor number to the requested numbers beneath it. For example, an item
        // A0101 with long number A@A01@A0101 yields A→A0101 and A01→A0101. Its own segment is
        // dropped.
        Multimap<String, String> parentNumOriNumMap = poppedItems.stream()
                .flatMap(item ->
                                Arrays.stream(item.getLongNumber().split("@"))
                                        .filter(numPerLevel -> !item.getNumber().equals(numPerLevel))
                                        .map(num -> Tuple.create(num, item.getNumber()))
                )
                .collect(ExtCollectors.toMultiap(t -> ((Tuple<String, String>)t).item1, t -> ((Tuple<String, String>)t).item2));
        //全量加载父级, 按父级层级降序
        List<CashFlowItemVO> parentItemVOS = BaseDataCommonDAO.load(ENTITY_NAME, CashFlowItemVO.class,
                baseQFilterBuilder.toArray(new QFilter[]{new QFilter("number", "in", parentNumOriNumMap.keySet())}), "level desc", -1);
        // Because parents come deepest level first and a number is only filled while absent, the
        // nearest valid ancestor wins. If both A01 and A are valid for A0101, A01 is used.
        for (CashFlowItemVO parentItemVO : parentItemVOS) {
            for (String curOriNumber : parentNumOriNumMap.get(parentItemVO.getNumber())) {
                // Ancestors must pass the same combined filter, including the caller's extFilter
                // and the date window.
                if(correctFilter.test(parentItemVO) && !result.containsKey(curOriNumber)) {
                    result.put(curOriNumber, parentItemVO);
                }
            }
        }
        extLogger.info("loadForVersion result---result:{}", result);
        return result;
    }

    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemIds, Long orgId, Long periodId) {
        return loadForVersion(cashFlowItemIds, orgId, periodId, s -> true);
    }

    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemIds, Long orgId, Long periodId, Predicate<CashFlowItemVO> extFilter) {
        Date effectiveDate = periodService.loadSingle(periodId).getEndDate();
        return loadForVersion(cashFlowItemIds, orgId, effectiveDate, extFilter);
    }

    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemIds, Long orgId, Date effectiveDate) {
        return loadForVersion(cashFlowItemIds, orgId, effectiveDate, s -> true);
    }

    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemIds, Long orgId, Date effectiveDate, Predicate<CashFlowItemVO> extFilter) {
        extLogger.info("loadForVersion params---itemIds:{}, orgId:{}, effectiveDate:{}", new Object[]{cashFlowItemIds, orgId, effectiveDate});
        if(ArrayUtils.isEmpty(cashFlowItemIds)) {
            return Collections.emptyMap();
        }
        //直接命中判断
        Map<Long, CashFlowItemVO> result = load(cashFlowItemIds);
        // Org permission is checked separately here because the id load ignores the org.
        Set<Long> allPermittedItems = getAllPermittedItems(orgId);
        Predicate<CashFlowItemVO> correctFilter = extFilter.and(item ->
                item.getStartDate().compareTo(effectiveDate) <= 0 &&
                item.getEndDate().compareTo(effectiveDate) > 0).and(item -> allPermittedItems.contains(item.getId()));

        // Entries failing the date, permission or extra filter are moved out of result into
        // poppedMap.
        Map<Long, CashFlowItemVO> poppedMap = BDUtil.popFromMap(result, e -> correctFilter.negate().test(e.getValue()));
        if(poppedMap.isEmpty()) {
            extLogger.info("all items found with id, loadForVersion result---result:{}", result);
            return result;
        }
        // A multimap is used because several requested ids, such as different versions, can share
        // one number.
        Multimap<String, Long> numberIdMap = poppedMap.entrySet().stream()
                .map(e -> Tuple.create(e.getValue().getNumber(), e.getKey()))
                .collect(ExtCollectors.toMultiap(t -> ((Tuple<String, Long>)t).item1, t -> ((Tuple<String, Long>)t).item2));
        // The original extFilter is enough here because the number lookup applies the org's
        // base-data filter itself. It also brings in the ancestor fallback.
        Map<String, CashFlowItemVO> numberItemMap = loadForVersion(numberIdMap.keySet().toArray(new String[0]), orgId, effectiveDate, extFilter);
        numberItemMap.forEach((number, item) -> {
            for (Long paramItemId : numberIdMap.get(number)) {
                // Each original id is mapped to the resolved item. Ids whose number resolves to
                // nothing stay absent.
                result.put(paramItemId, item);
            }
        });
        extLogger.info("loadForVersion result---result:{}", result);
        return result;
    }

    /**
     * @desc 获取会计期间所在版本中符合过滤条件的可用列表
     * @param orgId
     * @param periodId
     * @return java.util.List<kd.fi.bd.business.vo.CashFlowItemVO>
     */
    @Override
    public List<CashFlowItemVO> loadVersionByOrg(Long orgId, Long periodId, Predicate<CashFlowItemVO> extFilter) {
        // Unlike loadForVersion, the date window is applied in the query, and extFilter is applied
        // afterwards in memory.
        QFilterBuilder qFilterBuilder = new QFilterBuilder();
        Date periodEndDate = periodService.loadSingle(periodId).getEndDate();
        qFilterBuilder.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId))
                .add("startdate", "<=", periodEndDate)
                .add("enddate", ">", periodEndDate);
        return BaseDataCommonDAO.load(ENTITY_NAME, CashFlowItemVO.class, qFilterBuilder.toArray(), "", -1)
                .stream()
                .filter(extFilter)
                .collect(Collectors.toList());
    }

    /**
     * desc: 加载单个VO
     *
     * @param cashFlowItemId
     * */
    @Override
    public CashFlowItemVO loadSingle(Long cashFlowItemId) {
        // Plain load by primary key, with no version or org check.
        return BaseDataCommonDAO.loadSingle(cashFlowItemId, CashFlowItemVO.class);
    }

    /**
     * desc: 加载VO列表
     *
     * @param cashFlowItemIds
     * */
    @Override
    public Map<Long, CashFlowItemVO> load(Long[] cashFlowItemIds) {
        // Result is keyed by id, with no version or org check.
        return BaseDataCommonDAO.load(cashFlowItemIds, CashFlowItemVO.class);
    }


    /**
     * @desc 获取指定会计组织的可用现金流项目所有ID
     * @param orgId
     * @return
     */
    @Override
    public Set<Long> getAllPermittedItems(Long orgId) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId);
        // Collected into a HashSet so that the permission test in the id lookup is a constant-time
        // contains.
        Set<Long> result = new HashSet<>(BaseDataCommonDAO.queryPrimaryKeys(ENTITY_NAME, CashFlowItemVO.class, new QFilter[]{baseDataFilter}, "", -1));
        extLogger.info("getAllPermittedItems: result = {}", result);
        return result;
    }

    /**
     * @desc 构建匹配指定日期区间的过滤条件
     * @param type
     * @param periodId
     * @return
     */
    @Override
    public QFilterBuilder buildSpeceficVersionFilter(CashFlowItemType type, Long periodId) {
        Date periodEndDate = periodService.loadSingle(periodId).getEndDate();
        // Starts from the type-specific base filter and adds the same half-open window as the
        // in-memory check: startdate ≤ period end < enddate.
        QFilterBuilder qFilterBuilder = type.getBaseFilter().get();
        qFilterBuilder.add("startdate", "<=", periodEndDate)
                .add("enddate", ">", periodEndDate);
        return qFilterBuilder;
    }

    /**
     * @desc 构建匹配最新版本的现金流量项目过滤条件
     * @param type
     * @return
     */
    @Override
    public QFilterBuilder buildLatestVersionFilter(CashFlowItemType type) {
        Date endDate = AccountRefUtils.getEndDate();
        QFilterBuilder qFilterBuilder = type.getBaseFilter().get();
        // The latest version is the one whose enddate equals AccountRefUtils.getEndDate() exactly,
        // not merely the greatest enddate.
        qFilterBuilder.addEqual("enddate", endDate);
        return qFilterBuilder;
    }

    /**
     * @desc 替换数据库内的现金流量项目数据
     * @param orgId 会计组织ID
     * @param previousMasterId 原现金流量项目主档ID
     * @param updatedId 最新版本的新现金流量项目ID
     * @return 替换记录数量
     */
    @Override
    public int replaceDBItem(Long orgId, Long previousMasterId, Long updatedId) {
        // Returns the number of records replaced, as reported by the executor.
        return CashFlowItemDBReplaceExecutor.replace(orgId, previousMasterId, updatedId);
    }

    @Override
    public List<CashFlowItemVO> loadBySpecifiedAssist(Long orgId, Long periodId, Set<Long> targetFlexIds, Predicate<CashFlowItemVO> extFilter){
        Date periodEndDate = periodService.loadSingle(periodId).getEndDate();
        // Restricts the query to assist items that are visible to the org and valid at the period
        // end.
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("isassist", "=", Boolean.TRUE)
                .add("startdate", "<=", periodEndDate)
                .add("enddate", ">", periodEndDate)
                .add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId));
        List<CashFlowItemVO> assistCashFlowItemList = BaseDataCommonDAO.load(ENTITY_NAME, CashFlowItemVO.class, qFilterBuilder.toArray(), null, -1);
        return assistCashFlowItemList.stream()
                .filter(cashFlowItemVO -> {
                    // Collects the assist type ids carried by the item's assist entries.
                    Set<Long> itemAssistIds = BDUtil.extractToSet(cashFlowItemVO.getAssistEntryVOS(), AssistEntryVO::getAssistTypeId);
                    // A null extFilter accepts every item. containsAll requires the item to carry
                    // every target type, so an empty targetFlexIds accepts every assist item.
                    return (null == extFilter || extFilter.test(cashFlowItemVO)) && itemAssistIds.containsAll(targetFlexIds);
                })
                .collect(Collectors.toList());
    }

    /**
     * @desc 根据会计组织、会计期间查找当前时间符合条件的现金流量项目
     * @param orgIds
     * @param periodId
     * @param extFilter
     * @return
     */
    @Override
    public List<CashFlowItemVO> loadByOrgs(Collection<Long> orgIds, Long periodId, Predicate<CashFlowItemVO> extFilter) {
        // The date window is applied in the query, and the base-data filter is built over all the
        // given orgs.
        Date periodEndDate = periodService.loadSingle(periodId).getEndDate();
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("startdate", "<=", periodEndDate)
                .add("enddate", ">", periodEndDate)
                .add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, new ArrayList<>(orgIds), false));
        List<CashFlowItemVO> result = BaseDataCommonDAO.load(ENTITY_NAME, CashFlowItemVO.class, qFilterBuilder.toArray(), null, -1);
        // A null extFilter returns the query result unfiltered.
        if (extFilter != null) {
            result = result.stream().filter(extFilter).collect(Collectors.toList());
        }
        return result;
    }
}
