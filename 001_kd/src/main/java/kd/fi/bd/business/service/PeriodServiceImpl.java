/*
 * Implements IPeriodService by building filters on bd_period and loading a single PeriodVO through
 * BaseDataCommonDAO. Date lookups are moved to the end of the day before matching.
 */
package kd.fi.bd.business.service;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.util.filter.QFilterBuilder;

public class PeriodServiceImpl implements IPeriodService {

	@Override
	public PeriodVO loadSingle(Long periodId) {
		return BaseDataCommonDAO.loadSingle(periodId, PeriodVO.class);
	}

	@Override
	public PeriodVO findPeriodByDate(Date date, Long periodTypeId) {
		// Adjustment periods are included by default.
		return findPeriodByDate(date, periodTypeId, true);
	}

	@Override
	public PeriodVO findPeriodByDate(Date date, Long periodTypeId, boolean includeAdjust) {
		// Moving the date to 23:59:59 in the system zone lets a period whose begin date falls
		// later that same day still satisfy begindate <= date.
		date = makeDateOnDayEnd(date);
		QFilterBuilder qFilterBuilder = QFilterBuilder.create("periodtype", "=", periodTypeId)
				.add("begindate", "<=", date).add("enddate", ">=", date);
		if (!includeAdjust) {
			qFilterBuilder.add("isadjustperiod", "=", false);
		}
		// When several periods cover the date, such as a regular and an adjustment period, the "id
		// desc" order decides which one is returned.
		return BaseDataCommonDAO.loadSingle("bd_period", PeriodVO.class, qFilterBuilder.toArray(), "id desc");
	}

	@Override
	public PeriodVO findFirstPeriodByYear(Integer year, Long periodTypeId) {
		QFilterBuilder qFilterBuilder = QFilterBuilder.create("periodyear", "=", year).add("periodtype", "=",
				periodTypeId);
		// The "id asc" order decides which period of the year is returned.
		return BaseDataCommonDAO.loadSingle("bd_period", PeriodVO.class, qFilterBuilder.toArray(), "id asc");
	}

	private Date makeDateOnDayEnd(Date date) {
		LocalDateTime localDateTime = date.toInstant()
				.atZone(ZoneId.systemDefault())
				.toLocalDateTime();
		localDateTime = localDateTime.withHour(23)
				.withMinute(59)
				.withSecond(59)
				.withNano(0);
		return Date.from(localDateTime.atZone(ZoneId.systemDefault())
				.toInstant());
	}

}
