/*
 * Reads and writes a per-index on/off switch for full-text indexing, stored as a bill parameter
 * row keyed by a fixed prefix plus the main index name. Writes run in their own transaction and
 * then evict the cached key, so the next read sees the new value.
 */
package kd.fi.bd.business.service.es.ctrl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bd.interfaces.service.es.ctrl.IESControlService;
import kd.fi.bd.util.BillParamUtil;

/**
 * <h3>ES控制服务</h3>
 * <p>{@link IESControlService} 的实现</p>
 */
public class ESControlService implements IESControlService {
    private static final String UPDATE_SQL = "update t_fa_billparam set fvalue = ? where fparam = ?";
    private static final String FI_ES_ENABLE = "fi.ex-indexing.enable.es.";
    private static final DBRoute FI = DBRoute.of("fi");

    @Override
    public boolean isESIndexingEnable(String mainIndex) {
        // An absent parameter reads as false, so indexing is off until a row enables it.
        return BillParamUtil.getBooleanValue("P9H6JC5EVP1", FI_ES_ENABLE + mainIndex, Boolean.FALSE);
    }

    @Override
    public boolean setESIndexingEnable(String mainIndex, boolean enabled) {
        try (TXHandle tx = TX.requiresNew("kd.fi.bd.es.ESControlService.setESIndexingEnable")) {
            try {
                // The flag is stored as the text "true" or "false". When no row matches, nothing
                // is inserted and the method returns false.
                int update = DB.update(FI, UPDATE_SQL, new Object[]{String.valueOf(enabled), FI_ES_ENABLE + mainIndex});
                if (update > 0) {
                    BillParamUtil.removeKeyFromCache(FI_ES_ENABLE + mainIndex);
                    return true;
                }
            } catch (Exception e) {
                // The new transaction is rolled back before the exception is rethrown, so a
                // partial write is never committed.
                tx.markRollback();
                throw e;
            }
        }
        return false;
    }
}
