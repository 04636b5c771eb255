/*
 * Runs a caller's handler while holding a data mutex on one business record, inside a transaction
 * of its own. requireLock asks DataMutex for the lock on the key and entity. If the lock is
 * refused, it builds a message naming the holder and their client and throws. Otherwise it runs
 * the handler under TX.requiresNew and releases the lock once the handler ends, whether it
 * returned or threw.
 */
package kd.fi.bd.accounttableref;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 互斥锁执行器
 * 
 *
 */
public class MutexLockExcutor {

    /**
     * 申请互斥锁
     * TX和DataMutex均需要close，因此用try写法，以保证可以正常释放。
     * @param busiEntityNumber
     * @param key
     * @param lockOperation
     * @param handler
     * @return T
     */
    public static <T> T requireLock(String busiEntityNumber, Object key, String lockOperation, ILockHandler<T> handler) {
        // The mutex is closed by try-with-resources, and an IOException from that close reaches
        // the outer catch and becomes a KDException. key is turned into a string for each call, so
        // it must not be null.
        try (DataMutex dataMutex = DataMutex.create()) {
            // 申请锁
            boolean available = dataMutex.require(key.toString(), "default_netctrl", busiEntityNumber,
                    lockOperation);
            // A refused lock never reaches the handler: the method always ends here with a
            // KDBizException whose text is built below.
            if (!available) {
                // 获取锁信息
                Map<String, String> lockInfo = dataMutex.getLockInfo(key.toString(), "default_netctrl",
                        busiEntityNumber);
                StringBuilder sb = new StringBuilder();
                // Lock info can be missing even though the lock was refused; then a generic locked
                // message is used instead of naming a user.
                if (lockInfo != null) {
                    // 已被锁定
                    Long userid = Long.valueOf(lockInfo.get("userid"));
                    String client = lockInfo.get("client");
                    // The holder's user id is looked up in bos_user; if no user is found, the name
                    // is simply left out of the message.
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
                    if (userObj != null) {
                        sb.append(userObj.getString("name"));
                    }
                    if (StringUtils.isNotBlank(client)) {
                        sb.append(getClientDescription(client));
                    } else {
                        sb.append(ResManager.loadKDString("正在编辑该记录", "MutexLockExcutor_0", "fi-bd-common"));
                    }
                    sb.append(ResManager.loadKDString("%s，请稍后再试或联系系统管理员。", "MutexLockExcutor_1", "fi-bd-common", ""));
                } else {
                    // 已被锁定，但没获取到相关信息，请稍后再试。
                    sb.append(ResManager.loadKDString("该对象被锁定，请稍后再试，或联系系统管理员。", "MutexLockExcutor_2", "fi-bd-common"));
                }
                throw new KDBizException(sb.toString());
            }
            // 在新事务中执行，执行结束后释放互斥锁
            try (TXHandle required = TX.requiresNew()) {
                try {
                    // 执行代码
                    return handler.handle();
                } catch (Exception e) {
                    // Marking rollback before rethrowing makes the new transaction undo the
                    // handler's writes while the exception still reaches the caller.
                    required.markRollback();
                    throw e;
                } finally {
                    // Running in finally releases the lock on success and on failure alike; this
                    // happens before the surrounding try closes the transaction handle.
                    dataMutex.release(key.toString(), busiEntityNumber, lockOperation);
                }
            }
        } catch (IOException e) {
            ErrorCode code = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    ResManager.loadKDString("申请互斥锁出错，请联系开发排查。", "MutexLockExcutor_3", "fi-bd-common"));
            throw new KDException(e, code);
        }
    }

    /**
     * 获取操作终端描述
     * 
     * @param clientType
     * @return String
     */
    private static String getClientDescription(String clientType) {
        if ("web".equals(clientType)) {
            return ResManager.loadKDString("正在PC端编辑该记录", "MutexLockExcutor_4", "fi-bd-common");
        } else if ("mobile".equals(clientType)) {
            return ResManager.loadKDString("正在移动端编辑该记录", "MutexLockExcutor_5", "fi-bd-common");
        } else if ("batch".equals(clientType) || "MQ".equals(clientType)) {
            return ResManager.loadKDString("正在移动端编辑该记录", "MutexLockExcutor_5", "fi-bd-common");
        } else {
            return ResManager.loadKDString("正在PC端编辑该记录", "MutexLockExcutor_4", "fi-bd-common");
        }
    }

}
