/*
 * Static entry points for period data: loadSingle delegates to the IPeriodService implementation
 * obtained from BDGLServiceFactory, while getEndDate reads a bd_period end date through the cached
 * loader.
 */
package kd.fi.bd.business.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.bd.interfaces.service.IPeriodService;

/** 
* 期间取值服务
*/
public class PeriodService {
	
	/** 
	* loadSingle
	* 获取期间
	*@deprecated
	*@param periodId
	*@return PeriodVO
	*/
	@Deprecated
	public static  PeriodVO loadSingle(Long periodId) {
		return BDGLServiceFactory.getService(IPeriodService.class).loadSingle(periodId);
	}

	/**
	* 根据期间ID获取期间结束日期
	* @param period：期间ID
	* @return 期间结束日期
	*/
	public static Date getEndDate(long period){
		// Only the enddate field is loaded, so the returned object carries no other period fields.
		DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate", new QFilter("id", "=", period).toArray());
		return periodDO.getDate("enddate");
	}
}
