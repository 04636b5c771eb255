/*
 * Loads one PeriodVO by ID through a new caching loader; returns null when it is absent.
 */
package kd.fi.bd.business.dao;

import kd.fi.bd.business.vo.PeriodVO;

public class PeriodDao {

    public static PeriodVO loadSingle(Long periodId) {
        return new DataLoaderPrivate<>(PeriodVO.class).loadSingle(periodId);
    }
}
