/*
 * Serializes the adding of assist items across nodes with a distributed DLock, using one key
 * family per account number plus account table and another per cash-flow item number. Each
 * assistAddingWithLock overload tries the lock once. If the lock is taken it throws a
 * KDBizException, and otherwise it runs the caller's processor while holding the lock, with
 * try-with-resources closing the lock at exit. getWorkingLockInfo treats a lock older than 30
 * minutes as stale and force-clears it.
 */
package kd.fi.bd.lock;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Optional;
import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 新增辅助项时所使用的分布式锁工具类，防止同时新增同一个辅助项.
 */
public class AssisstAddingLockHelper {

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private AssisstAddingLockHelper() {
        // do nothing
    }

    private static final Log LOG = LogFactory.getLog(AssisstAddingLockHelper.class);

    /**
     * Throws IllegalArgumentException when the id is not positive or the number is blank; for
     * example, id 12 and number "1001" give "fi/bd/assistadding/1001_12".
     */
    public static String createLockKey(long accountTableId, String accountNumber) {
        Preconditions.checkArgument(accountTableId > 0, "invalid account table id:" + accountTableId);
        Preconditions.checkArgument(StringUtils.isNoneBlank(accountNumber), "invalid account num:" + accountNumber);
        return String.format("fi/bd/assistadding/%s_%s", accountNumber, accountTableId);
    }

    public static void assistAddingWithLock(long accountTableId, String accountNumber, String lockDesc, Consumer<DLock> processor) {
        String key = AssisstAddingLockHelper.createLockKey(accountTableId, accountNumber);
        // A single tryLock attempt; no retry is made here.
        try (DLock dLock = DLock.create(key, lockDesc).fastMode()) {
            boolean success = dLock.tryLock();
            if (!success) {
                LOG.info("assist adding had been locked on key: " + key);
                // Reads the lock info again to pick the message: the holder's description when a
                // lock is recorded, otherwise a generic failure naming the key.
                Optional<DLockInfo> lockingInfo = getLockInfo(accountTableId, accountNumber);
                if (lockingInfo.isPresent()) {
                    //锁在工作，抛出锁占用错误
                    throw new KDBizException(lockingInfo.get().getDesc());
                } else {
                    //没有生效锁，但获取锁失败，抛出常规错误
                    throw new KDBizException("assist adding got lock faild: " + key);
                }
            }
            // Calling getWorkingLockInfo for the log message also runs its 30-minute stale check
            // on the lock just taken.
            LOG.info("assist adding got lock success: " + key + ", detail info: " + getWorkingLockInfo(accountTableId, accountNumber).toString());
            try {
                processor.accept(dLock);
            } catch (Exception e) {
                LOG.error("failed assist adding on locking account: " + accountNumber + " accountTableId: " + accountTableId, e);
                // The lock is released explicitly before rethrowing, and the original exception is
                // kept as the cause of the KDBizException.
                dLock.unlock();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
            }
        }
    }

    /**
     * Builds the key through createLockKey, so it keeps the same argument checks; a null result
     * from DLock.getLockInfo becomes empty.
     */
    private static Optional<DLockInfo> getLockInfo(long accountTableId, String accountNumber) {
        String key = createLockKey(accountTableId, accountNumber);
        return Optional.ofNullable(DLock.getLockInfo(key));
    }

    public static Optional<DLockInfo> getWorkingLockInfo(long accountTableId, String accountNumber) {
        Optional<DLockInfo> lockInfo = getLockInfo(accountTableId, accountNumber);
        if (lockInfo.isPresent()) {
            // 超过30分钟的锁视为失效，强制清除
            if ((DateUtils.addMinutes(lockInfo.get().getCreateTime(), 30)).compareTo(new Date()) < 0) {
                forceUnlock(lockInfo.get().getKey());
                return Optional.empty();
            } else {
                return lockInfo;
            }
        }
        return Optional.empty();
    }

    /**
     * Clears the lock under the key whoever holds it.
     */
    public static void forceUnlock(String key) {
        DLock.forceClear(key);
    }

    /** 现金流量项目新增锁 */
    public static void assistAddingWithLock(String itemNumber, String lockDesc, Consumer<DLock> processor) {
        String key = "fi/bd/cfassistadding/" + itemNumber;
        try (DLock dLock = DLock.create(key, lockDesc).fastMode()) {
            boolean success = dLock.tryLock();
            if (!success) {
                LOG.info("assist adding had been locked on key: " + key);
                Optional<DLockInfo> lockingInfo = getLockInfo(itemNumber);
                if (lockingInfo.isPresent()) {
                    // 锁在工作，抛出锁占用错误
                    throw new KDBizException(lockingInfo.get().getDesc());
                } else {
                    // 没有生效锁，但获取锁失败，抛出常规错误
                    throw new KDBizException("assist adding got lock faild: " + key);
                }
            }
            try {
                processor.accept(dLock);
            } catch (Exception e) {
                LOG.error("failed assist adding on locking cashflowitem: " + itemNumber, e);
                dLock.unlock();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
            }
        }
    }

    private static Optional<DLockInfo> getLockInfo(String itemNumber) {
        // This key must match the literal used in the cash-flow assistAddingWithLock, or lookups
        // miss the held lock.
        String key = "fi/bd/cfassistadding/" + itemNumber;
        return Optional.ofNullable(DLock.getLockInfo(key));
    }
    /**
     * Applies the same 30-minute stale rule to the cash-flow item key.
     */
    public static Optional<DLockInfo> getWorkingLockInfo(String itemNumber) {
        Optional<DLockInfo> lockInfo = getLockInfo(itemNumber);
        if (lockInfo.isPresent()) {
            // 超过30分钟的锁视为失效，强制清除
            if ((DateUtils.addMinutes(lockInfo.get().getCreateTime(), 30)).compareTo(new Date()) < 0) {
                forceUnlock(lockInfo.get().getKey());
                return Optional.empty();
            } else {
                return lockInfo;
            }
        }
        return Optional.empty();
    }
}
