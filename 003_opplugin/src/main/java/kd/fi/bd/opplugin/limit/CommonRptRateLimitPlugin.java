/*
 * Before a report query runs, passes the report's entity id and filter to
 * BDUtil.checkRptRateLimit, then returns the default verifyQuery result.
 */
package kd.fi.bd.opplugin.limit;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.bd.util.BDUtil;

/**
 *	通用报表限流
 */
public class CommonRptRateLimitPlugin extends AbstractReportFormPlugin {
	
	/**
	 *	查询前按报表过滤条件做限流校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		String entityId = getView().getEntityId();
		FilterInfo filter = queryParam.getFilter();
		// The rate-limit check runs before the default verification.
		BDUtil.checkRptRateLimit(entityId, filter);
		return super.verifyQuery(queryParam);
	}
}
