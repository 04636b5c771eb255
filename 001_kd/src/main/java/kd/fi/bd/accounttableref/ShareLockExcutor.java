/*
 * Runs a handler under a shared lock keyed by organisation and old account table, so work on the
 * same pair runs one at a time. The first requireLock takes the lock and runs the handler in a
 * TX.required transaction. The second only derives the two ids from a SingleOrgExcuteParam and
 * delegates to the first.
 */
package kd.fi.bd.accounttableref;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;

/**
 * 共享锁执行器
 *
 *
 */
public class ShareLockExcutor {

    /**
     * 申请共享锁<br>
     * TX和ShareLockResult均需要close，因此用try写法，以保证可以正常释放。
     *
     * @param <T>
     * @param orgId 组织ID
     * @param accountTableId 原科目表ID
     * @param handler 锁内执行逻辑
     * @return 返回结果泛型，未获取到锁时返回null
     */
    public static <T> T requireLock(long orgId, long accountTableId, ILockHandler<T> handler) {
        try (ShareLockResult shareLockResult = ShareLockService.requireLock(getLockKey(orgId, accountTableId), false,
                30L)) {
            // A lock that is not obtained is reported as null rather than as an exception, so
            // callers cannot tell it apart from a handler that returned null.
            if (!shareLockResult.isLocked()) {
                return null;
            }
            // 锁内执行
            try (TXHandle hdl = TX.required()) {
                try {
                    // 执行
                    return handler.handle();
                } catch (Exception e) {
                    // The exception is rethrown after marking rollback; the lock result is still
                    // closed by the outer try.
                    hdl.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 申请共享锁
     * @param <T>
     * @param singleOrgExcuteParam 单组织执行参数对象
     * @param handler 锁内执行逻辑
     * @return 返回结果泛型
     */
    public static <T> T requireLock(SingleOrgExcuteParam singleOrgExcuteParam, ILockHandler<T> handler) {
        // A null parameter returns null without taking any lock.
        if(Objects.isNull(singleOrgExcuteParam)) {
            return null;
        }
        long orgId = singleOrgExcuteParam.getOrgId();
        long accountTableId = 0L;
        if(!Objects.isNull(singleOrgExcuteParam.getAccountTableRefDO())){
            // Reading the DO can trigger its lazy query. With orgId 100 and oldacttable_id 200 the
            // key is AccountChange-100-200; without a DO the id stays 0 and the key becomes
            // AccountChange-100-0.
            accountTableId = singleOrgExcuteParam.getAccountTableRefDO().getLong("oldacttable_id");
        }
        return requireLock(orgId, accountTableId, handler);
    }

    /**
     * 获取锁KEY
     * @return {@link String}
     */
    private static String getLockKey(long orgId, long accountTableId) {
        // 锁KEY包含组织和原科目表，同一组织同一个原科目表时，只能串行执行
        return StringUtils.join(new Object[] { "AccountChange", orgId, accountTableId }, "-");
    }

}
