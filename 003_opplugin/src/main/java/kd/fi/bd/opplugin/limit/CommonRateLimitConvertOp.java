/*
 * Before a push conversion fetches source data, counts the source bill rows under the configured
 * rate-limit identifier, using the same filters as the conversion. It throws a KDBizException when
 * the count exceeds the configured maximum. A missing configuration or a non-positive maximum
 * skips the check.
 */
package kd.fi.bd.opplugin.limit;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;

/**
 *	限流拉单: 下推前统计源单限流单据行数, 超过配置上限则中止
 */
public class CommonRateLimitConvertOp extends AbstractConvertPlugIn {

	private static final Log log = LogFactory.getLog(CommonRateLimitConvertOp.class);

	/**
	 * Operation key used to look up this conversion's rate-limit configuration.
	 */
	private static final String op = "push";

	@Override
	public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
		String billName = this.getSrcMainType().getName();
		Tuple<String, Integer> configMax4Bill = BDUtil.getRateLimitConfigMax4Bill(billName, op);
		if(configMax4Bill == null) {
			return;
		}
		String identifier = configMax4Bill.item1;
		Integer maxValue = configMax4Bill.item2;
		// An empty or non-positive limit is not configured, as in CommonRateLimitValidator.
		if(maxValue == null || maxValue <= 0) {
			return;
		}
		List<QFilter> qFilters = e.getQFilters();
		int count = 0;
		// Selecting identifier + ".id" under the conversion's own filters yields one row per entry
		// line that the push would read.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("CommonRateLimitConvertOp.querySrcData", billName, identifier + ".id"
				 , qFilters.toArray(new QFilter[0]), null)) {
			count = dataSet.count(identifier + ".id", false);
		} catch(Exception ex) {
			// Count stays 0 here, so a failing query lets the push proceed unchecked.
			log.error(String.format("实体对象标识：%s，操作标识：%s，限流单据标识：%s 配置有问题，请检查配置，该配置不生效。", billName, op, identifier));
		}
		// Strictly greater: with a limit of 500, exactly 500 rows still pass.
		if(count > maxValue) {
			throw new KDBizException(String.format(BDUtil.getRateLimitMsg(), count, maxValue));
		}
	}
}
