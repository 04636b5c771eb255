/*
 * Two constants, lock and unlock, naming a lock state.
 */
package kd.fi.bd.assign;

public enum AssignLockType {

    lock, unlock;
}
