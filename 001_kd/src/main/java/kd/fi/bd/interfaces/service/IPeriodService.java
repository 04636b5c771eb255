/*
 * Declares accounting period lookups by id, by date within a reference org, and for the first
 * period of a year.
 */
package kd.fi.bd.interfaces.service;

import java.util.Date;

import kd.fi.bd.business.vo.PeriodVO;

/**
 * description: 会计期间接口
 */
public interface IPeriodService {

    PeriodVO loadSingle(Long periodId);

    PeriodVO findPeriodByDate(Date date, Long refOrgId);

    PeriodVO findPeriodByDate(Date date, Long refOrgId, boolean needOnlyPeriod);

    PeriodVO findFirstPeriodByYear(Integer openYear, Long refOrgId);

}
