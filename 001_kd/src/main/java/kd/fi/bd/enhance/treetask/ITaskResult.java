/*
 * Serializable task outcome; the executor treats a false isSuccessful as failure.
 */
package kd.fi.bd.enhance.treetask;

import java.io.Serializable;

/**
 * 具备序列化能力的执行结果
 */
public interface ITaskResult extends Serializable {
    boolean isSuccessful();
}
