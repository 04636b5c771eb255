/*
 * Returns the opened period ids for an organization and book type from OpenedPeriodDAO, cached per
 * thread under a key built from the class, method, org and book type.
 */
package kd.fi.bd.business.service.book;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.fi.bd.business.dao.book.OpenedPeriodDAO;

public class OpenedPeriodService {

    public static List<Long> getOpenedPeriodIds(long orgId, long bookTypeId) {
        return ThreadCache.get(OpenedPeriodService.class.getName() + "#getOpenedPeriodIds" + "_" + orgId + "_" + bookTypeId, () -> OpenedPeriodDAO.queryOpenedPeriodIds(orgId, bookTypeId));
    }
}
