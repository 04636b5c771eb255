package kd.fi.bd.accounttableref;

/**
 * 加锁后执行的逻辑
 *
 * @param <T> 执行结果
 */
@FunctionalInterface
public interface ILockHandler<T> {

    T handle();
}
