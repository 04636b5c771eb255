package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 用于处理现金流量项目（版本化基础资料）的数据加载。
 * 【一些术语的定义】
 * 此处的【版本】并非是DYnamicORM的版本，而是指现金流量项目在不同时间点、不同记账准则、不同借款装让状态等多个维度下发生变化时，将这些字段的落库形成一个新的版本“快照”。
 * 此处的【单版本】是指，该现金流量项目在某个时间点、借款装让状态存在多个版本的情况下，这多个版本中只会有一个版本满足当前记录的记账准则的要求。
 * 此处的【单版本】（例如，甲公司是企业会计准则，记账时间为2030年，借款装让状态为借，租赁付款额=》只有一个现金流量项目版本是符合要求的）
 * 这一点有时候不能被满足（例如，一个企业是国际财务报告准则，在计价期间的时候， 经营-借-投资咨询 在此期间有三个生效的版本，无法根据记账时间明确对应到其中的某一个版本上），
 * 这时候就需要增加其他的筛选条件，如果还是没法有办法命中，此时就只能找到最新的那个版本了
 */
public interface ICashFlowItemService {

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织，获取当前准则下的、根据编码设定位置的版本化基础资料
     * 如果这个核算组织没有被引用的其他版本的现金流量表，直接调用此方法获取即可，不用考虑多版本问题
     * @param number 现金流量项目编码
     * @param orgId 核算组织id
     * @param version 版本id
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Long version);

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织、指定时间点、当前准则下的版本化基础资料数据
     *
     * @param number  现金流量项目编码
     * @param seq     核算组织id
     *                一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param version 版本时间
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long seq, Date version);

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织、指定时间点、且满足以下uniqueCondition的过滤条件、当前准则下的版本化基础资料数据
     *
     * @param number          现金流量项目编码
     * @param seq             核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param version         版本id
     * @param uniqueCondition 唯一性条件，澄清【多版本】，用于在多版本场景下找到唯一记录的筛选条件。
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long seq, Long version, Predicate<CashFlowItemVO> uniqueCondition);

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织、指定时间点、且满足以下uniqueCondition的过滤条件、当前准则下的版本化基础资料数据
     *
     * @param number          现金流量项目编码
     * @param seq             核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param version         版本时间
     * @param uniqueCondition 唯一性条件，澄清【多版本】，用于在多版本场景下找到唯一记录的筛选条件。
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long seq, Date version, Predicate<CashFlowItemVO> uniqueCondition);

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织，获取当前准则下的、根据编码设定位置的版本化基础资料
     * 如果这个核算组织没有被引用的其他版本的现金流量表，直接调用此方法获取即可，不用考虑多版本问题
     *
     * @param itemId  现金流量项目id
     * @param seq     核算组织id
     * @param version 版本id
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(Long itemId, Long seq, Long version);

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织、指定时间点、当前准则下的版本化基础资料数据
     *
     * @param itemId          现金流量项目id
     * @param seq             核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param versionDate     版本化获取指定时间点时候的数据快照
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(Long itemId, Long seq, Date versionDate);

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织、指定时间点、且满足以下uniqueCondition的过滤条件、当前准则下的版本化基础资料数据
     *
     * @param itemId          现金流量项目id
     * @param seq             核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param version         版本id
     * @param uniqueCondition 筛选条件
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(Long itemId, Long seq, Long version, Predicate<CashFlowItemVO> uniqueCondition);

    /**
     * 加载【单版本】现金流量项目
     * 未做特殊处理的业务，请使用此方法，避免【多版本】带来非预期的查询结果
     * 获取指定核算组织、指定时间点、且满足以下uniqueCondition的过滤条件、当前准则下的版本化基础资料数据
     *
     * @param itemId          现金流量项目id
     * @param seq             核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param versionDate     版本化获取指定时间点时候的数据快照
     * @param uniqueCondition 筛选条件
     * @return 若存在特例情况没有明确返回一个唯一的值，则优先返回最新，即记账准则的值最小的版本
     */
    Optional<CashFlowItemVO> loadSingleForVersion(Long itemId, Long seq, Date versionDate, Predicate<CashFlowItemVO> uniqueCondition);

    /**
     * 指定核算组织、当前准则下，使用编码进行加载
     *
     * @param cashItemNumbers 现金流量项目编码
     * @param orgId           核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param version         版本id
     * @return 编码-版本数据（同一个编码，可能获取到多个版本的数据）
     */
    Map<String, CashFlowItemVO> loadForVersion(String[] cashItemNumbers, Long orgId, Long version);

    /**
     * 指定核算组织、指定时间点，使用编码进行加载
     * @param cashItemNumbers 现金流量项目编码
     * @param roleOrgid       核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param versionDate         版本时间
     * @return 编码-版本数据（同一个编码，可能获取到多个版本的数据）
     */
    Map<String, CashFlowItemVO> loadForVersion(String[] cashItemNumbers, Long roleOrgid, Date versionDate);

    /**
     * 指定核算组织、当前准则下，使用id进行加载
     *
     * @param cashItemIds 现金流量项目id
     * @param orgId       核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param version         版本id
     * @return 编码-版本数据 (使用id主键查询，一定是一条数据)
     */
    Map<Long, CashFlowItemVO> loadForVersion(Long[] cashItemIds, Long orgId, Long version);

    /**
     * 指定核算组织、指定时间点，使用id进行加载
     * @param cashItemIds 现金流量项目id
     * @param orgId       核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param versionDate         版本时间
     * @return 编码-版本数据 (使用id主键查询，一定是一条数据)
     */
    Map<Long, CashFlowItemVO> loadForVersion(Long[] cashItemIds, Long orgId, Date versionDate);

    /**
     * 指定核算组织、当前准则下，使用id和筛选条件进行加载
     * @param cashItemIds     现金流量项目id
     * @param orgId           核算组织id
     * @param version         版本id
     * @param uniqueCondition 筛选条件，只能获取到一个现金流量项目
     * @return 编码-版本数据 (使用id主键查询，一定是一条数据)
     */
    Map<Long, CashFlowItemVO> loadForVersion(Long[] cashItemIds, Long orgId, Long version, Predicate<CashFlowItemVO> uniqueCondition);

    /**
     * 指定核算组织、指定时间点，使用id和筛选条件进行加载
     * @param cashItemIds 现金流量项目id
     * @param orgId       核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param versionDate         版本时间
     * @param uniqueCondition   筛选条件，只能获取到一个现金流量项目
     * @return 编码-版本数据 (使用id主键查询，一定是一条数据)
     */
    Map<Long, CashFlowItemVO> loadForVersion(Long[] cashItemIds ,Long orgId,Date versionDate, Predicate<CashFlowItemVO> uniqueCondition);


    /**
     *
     * @param cashItemNumbers 现金流量项目编码
     * @param orgId           核算组织id
     *                        一般的情况传核算组织的Id，但对于一些涉及到多core体系和【内部交易调撞】相关的场景，
     *                        传了核算组织Id也获取不到了数据了，因此可能需要考虑使用多core体系业务组织来代替 <br>
     * @param version         版本id
     * @param predicate       筛选条件
     * @return 编码-版本数据
     */
    Map<String, CashFlowItemVO> loadForVersion(String[] cashItemNumbers, Long orgId, Long version, Predicate<CashFlowItemVO> predicate);

    /**
     * Date-based variant of the number lookup with a filter predicate; the same number may map to
     * several versions, so the predicate narrows them to the wanted one.
     */
    Map<String, CashFlowItemVO> loadForVersion(String[] cashItemNumbers, Long orgId, Date version, Predicate<CashFlowItemVO> predicate);

    /**
     * 加载指定组织的某个现金流量项目版本变化数据数据
     * @param orgId 核算组织id
     * @param itemId 流量项目现金ID
     * @param filter 筛选条件
     * @return 流量现金流量项目版本变化记录
     */
    List<CashFlowItemVO> loadVersionByOrg(Long orgId, Long itemId, Predicate<CashFlowItemVO> filter);

    /**
     * 单条加载数据使用
     * @param itemId 现金流量项目id
     * @return 现金流量项目数据
     */
    CashFlowItemVO loadSingle(Long itemId);

    /**
     * 按id加载现金流量项目 <br>
     * 【这里仅仅为了查看更多的信息】
     * @param itemIds
     * @return
     */
    Map<Long, CashFlowItemVO> load(Long[] itemIds);

    /**
     * 获取指定的记账核算组织可以使用的现金流量项目（根据id这里，直接获取所有分配到当前职能范围内可以使用的现金流量项目基础资料）
     *
     * @param orgId 核算组织id
     * @return 根据版本的准则进行进行过滤之后的所有的id
     */
    Set<Long> getAllPermittedItems(Long orgId);

    /**
     * 构造使用指定版本时候用到的过滤条件
     *
     * @param cfiNumbers 现金流量项目类型
     * @param version    版本化时间日期
     * @return 过滤条件
     */
    QFilterBuilder buildSpeceficVersionFilter(CashFlowItemType cfiNumbers, Long version);

    /**
     * 构造获取最新版本时候用到的过滤条件
     *
     * @param cfiNumbers 现金流量项目类型
     * @return 过滤条件，会取所有的版本的最新的版本
     */
    QFilterBuilder buildLatestVersionFilter(CashFlowItemType cfiNumbers);

    /**
     * 替换所有正在使用指定现金流量项目的DB数据
     *
     * @return 替换的数量
     * @param orgId 企业id
     * @param oldCashItemId  原现金流量项目
     * @param newCashItemId  新现金流量项目
     */
    int replaceDBItem(Long orgId, Long oldCashItemId, Long newCashItemId);

    /**
     * 根据指定的辅助项目获取可选的现金流量项目列表
     * @param orgId org id
     * @param itemScheme 辅助项目
     * @param itemIds 现金流量项目id
     * @param uniqueCondition 筛选条件，只能获取到一个现金流量项目
     * @return 对应的现金流量项目
     */
    List<CashFlowItemVO> loadBySpecifiedAssist(Long orgId, Long itemScheme, Set<Long> itemIds ,  Predicate<CashFlowItemVO> uniqueCondition);


    /**
     * 加载当前核算组织在该会计期间之下 所有引用的现金流量项目集合。
     * @param orgIds          核算组织id
     * @param version         版本化时间id
     * @param uniqueCondition 筛选条件，只能获取到一个现金流量项目
     * @return 该核算组织，在当前日期版内，所有使用过（相对时间版本）的现金流量项目
     */
    List<CashFlowItemVO> loadByOrgs(Collection<Long> orgIds, Long version, Predicate<CashFlowItemVO> uniqueCondition);

}
