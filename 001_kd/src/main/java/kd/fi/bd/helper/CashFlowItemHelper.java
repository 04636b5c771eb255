package kd.fi.bd.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * Static entry points that pass each call straight to the cash flow item service, looked up again
 * on every call.
 */
public class CashFlowItemHelper {

	/**
	 * 查询组织视图下会计期间有效版本
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long ctrlOrgId, Long acctPeriodId) {
		return getService().loadSingleForVersion(itemNumber, ctrlOrgId, acctPeriodId);
	}

	/**
	 * 查询组织视图下生效日期有效版本
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long ctrlOrgId, Date date) {
		return getService().loadSingleForVersion(itemNumber, ctrlOrgId, date);
	}

	/**
	 * 查询组织视图下会计期间有效版本 extFilter 用于过滤附加
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 * @param extFilter
	 *            过滤器
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long ctrlOrgId, Long acctPeriodId,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadSingleForVersion(itemNumber, ctrlOrgId, acctPeriodId, extFilter);
	}

	/**
	 * 查询组织视图下生效日期有效版本
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 * @param extFilter
	 *            过滤器
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(String itemNumber, Long ctrlOrgId, Date date,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadSingleForVersion(itemNumber, ctrlOrgId, date, extFilter);
	}

	/**
	 * 查询组织视图下会计期间有效版本
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long ctrlOrgId,
			Long acctPeriodId) {
		return getService().loadSingleForVersion(cashFlowItemId, ctrlOrgId, acctPeriodId);
	}

	/**
	 * 查询组织视图下生效日期有效版本
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long ctrlOrgId, Date date) {
		return getService().loadSingleForVersion(cashFlowItemId, ctrlOrgId, date);
	}

	/**
	 * 查询组织视图下会计期间有效版本 extFilter 用于过滤附加
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 * @param extFilter
	 *            过滤器
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long ctrlOrgId, Long acctPeriodId,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadSingleForVersion(cashFlowItemId, ctrlOrgId, acctPeriodId, extFilter);
	}

	/**
	 * 查询组织视图下生效日期有效版本
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 * @param extFilter
	 *            过滤器
	 */
	public static Optional<CashFlowItemVO> loadSingleForVersion(Long cashFlowItemId, Long ctrlOrgId, Date date,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadSingleForVersion(cashFlowItemId, ctrlOrgId, date, extFilter);
	}

	/**
	 * 查询组织视图下会计期间有效版本列表
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 */
	public static Map<String, CashFlowItemVO> loadForVersion(String[] itemNumber, Long ctrlOrgId, Long acctPeriodId) {
		return getService().loadForVersion(itemNumber, ctrlOrgId, acctPeriodId);
	}

	/**
	 * 查询组织视图下生效日期有效版本列表
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 */
	public static Map<String, CashFlowItemVO> loadForVersion(String[] itemNumber, Long ctrlOrgId, Date date) {
		return getService().loadForVersion(itemNumber, ctrlOrgId, date);
	}

	/**
	 * 查询组织视图下会计期间有效版本列表
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 */
	public static Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemId, Long ctrlOrgId, Long acctPeriodId) {
		return getService().loadForVersion(cashFlowItemId, ctrlOrgId, acctPeriodId);
	}

	/**
	 * 查询组织视图下生效日期有效版本列表
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 */
	public static Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemId, Long ctrlOrgId, Date date) {
		return getService().loadForVersion(cashFlowItemId, ctrlOrgId, date);
	}

	/**
	 * 查询组织视图下会计期间有效版本列表 extFilter 用于过滤附加
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 * @param extFilter
	 *            过滤器
	 */
	public static Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemId, Long ctrlOrgId, Long acctPeriodId,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadForVersion(cashFlowItemId, ctrlOrgId, acctPeriodId, extFilter);
	}

	/**
	 * 查询组织视图下生效日期有效版本列表 extFilter 用于过滤附加
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 * @param extFilter
	 *            过滤器
	 */
	public static Map<Long, CashFlowItemVO> loadForVersion(Long[] cashFlowItemId, Long ctrlOrgId, Date date,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadForVersion(cashFlowItemId, ctrlOrgId, date, extFilter);
	}

	/**
	 * 查询组织视图下会计期间有效版本列表 extFilter 用于过滤附加
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param acctPeriodId
	 *            会计期间
	 * @param extFilter
	 *            过滤器
	 */
	public static Map<String, CashFlowItemVO> loadForVersion(String[] itemNumber, Long ctrlOrgId, Long acctPeriodId,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadForVersion(itemNumber, ctrlOrgId, acctPeriodId, extFilter);
	}

	/**
	 * 查询组织视图下生效日期有效版本列表 extFilter 用于过滤附加
	 *
	 * @param itemNumber
	 *            现金流量项目编号
	 * @param ctrlOrgId
	 *            控制组织
	 * @param date
	 *            日期
	 * @param extFilter
	 *            过滤器
	 */
	public static Map<String, CashFlowItemVO> loadForVersion(String[] itemNumber, Long ctrlOrgId, Date date,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadForVersion(itemNumber, ctrlOrgId, date, extFilter);
	}

	/**
	 * 获取期间组织有效版本集合
	 *
	 * @param ctrlOrgId
	 *            财务组织
	 * @param acctPeriodId
	 *            会计期间
	 * @param extFilter
	 *            过滤器
	 * @return 现金流量项目VO集合
	 */
	public static List<CashFlowItemVO> loadVersionByOrg(Long ctrlOrgId, Long acctPeriodId,
			Predicate<CashFlowItemVO> extFilter) {
		return getService().loadVersionByOrg(ctrlOrgId, acctPeriodId, extFilter);
	}

	/**
	 * 以ID查询主记录
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 * @return 现金流量项目VO
	 */
	public static CashFlowItemVO loadSingle(Long cashFlowItemId) {
		return getService().loadSingle(cashFlowItemId);
	}

	/**
	 * 以ID查询主记录
	 *
	 * @param cashFlowItemId
	 *            现金流量项目主体ID
	 */
	public static Map<Long, CashFlowItemVO> load(Long[] cashFlowItemId) {
		return getService().load(cashFlowItemId);
	}

	/**
	 * 获取该组织的全部有权限现金流量项目ID(主记录)
	 *
	 * @param orgId
	 *            财务组织
	 * @return 现金流量项目ID集合
	 */
	public static Set<Long> getAllPermittedItems(Long orgId) {
		return getService().getAllPermittedItems(orgId);
	}

	/**
	 * Builds a filter selecting item versions of the given type valid in the given period, for
	 * callers to add to their own queries.
	 */
	public static QFilterBuilder buildSpeceficVersionFilter(CashFlowItemType type, Long periodId) {
		return getService().buildSpeceficVersionFilter(type, periodId);
	}

	/**
	 * Same as the period filter, but selects the latest version of each item.
	 */
	public static QFilterBuilder buildLatestVersionFilter(CashFlowItemType type) {
		return getService().buildLatestVersionFilter(type);
	}

	/**
	 * 批量版本替换
	 *
	 * @param controlOrgId
	 *            控制组织
	 * @param sourceID
	 *            被替换ID
	 * @param targetID
	 *            替换后ID
	 * @return int 成功数
	 */
	public static int replaceDBItem(Long controlOrgId, Long sourceID, Long targetID) {
		return getService().replaceDBItem(controlOrgId, sourceID, targetID);
	}

	private static ICashFlowItemService getService() {
		return BDGLServiceFactory.getService(ICashFlowItemService.class);
	}
}
