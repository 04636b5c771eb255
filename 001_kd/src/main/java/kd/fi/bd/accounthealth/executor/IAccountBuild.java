/*
 * Loads the accounts of one account table for one organization, keyed by string.
 */
package kd.fi.bd.accounthealth.executor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAccountBuild {

    Map<String, DynamicObject> build(long accountTable, long orgId);
}
