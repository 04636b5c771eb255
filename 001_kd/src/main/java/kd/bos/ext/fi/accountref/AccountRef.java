/*
 * Records how accounts of an old chart map onto a new one. A new id maps to the set of old ids
 * merged into it, each old id maps back to its new id, and each old id carries its default
 * assist-group values. addAccountRef fills these three maps together, and the protected readers
 * are what AccountTableRef calls. The long-number map is only read or replaced through its getter
 * and setter.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class AccountRef implements Serializable {

  private static final long serialVersionUID = 6938002344781256917L;
  private static final int INIT_CAPACITY = 100;

  private Map<Long, Set<Long>> accountRef = new HashMap(INIT_CAPACITY);
  private Map<Long, Long> oldAndNewAccountRef = new HashMap(INIT_CAPACITY);
  private Map<Long, AssGrpDefaultVal> accountDefAssgrpMap = new HashMap(INIT_CAPACITY);

  /**
   * Returns null for an unknown new id; otherwise it returns the internal set itself, so changes
   * to that set alter this mapping.
   */
  protected Set<Long> getOldAccountInfos(Long newAccountId) {
    return accountRef.get(newAccountId);
  }

  protected Long getNewAccountId(Long oldAccountId) {
    return oldAndNewAccountRef.get(oldAccountId);
  }

  protected Set<Long> getNewAccountIdSet() {
    return this.accountRef.keySet();
  }

  /**
   * 科目长编码参照
   */
  private Map<Long, String> accountLongNumberRef = new HashMap(INIT_CAPACITY);

  /**
   * Builds a fresh union on every call; for example, {10:{1,2}, 20:{3}} gives {1,2,3}.
   */
  protected Set<Long> getOldAccountIdSet() {
    Set<Long> idSet = new HashSet();
    for(Set<Long> v:this.accountRef.values()){
      idSet.addAll(v);
    }
    return idSet;
  }

  protected AssGrpDefaultVal getAccountDefAssgrp(Long oldAccountId){
    return accountDefAssgrpMap.get(oldAccountId);
  }

  @SdkDeprecated
  public void addAccountRef(Long newAccountId, Long oldAccountId, Map<String, Object> assgrpMap) {
    Set<Long> oldAccountIds = this.accountRef.computeIfAbsent(newAccountId, key -> {
      return new HashSet<Long>(INIT_CAPACITY);
    });
    oldAccountIds.add(oldAccountId);
    // Overwrites any earlier mapping for the same old id, yet the old id stays in the set of the
    // earlier new id.
    this.oldAndNewAccountRef.put(oldAccountId, newAccountId);

    // assgrpMap must not be null. Its pairs go into a new AssGrpDefaultVal that replaces any
    // previous one for this old id.
    AssGrpDefaultVal accountRefDetails = new AssGrpDefaultVal();
    Set<Map.Entry<String, Object>> assgrpSet = assgrpMap.entrySet();
    for (Map.Entry<String, Object> entry : assgrpSet) {
      accountRefDetails.addAssgrpRef(entry.getKey(), entry.getValue());
    }
    this.accountDefAssgrpMap.put(oldAccountId, accountRefDetails);
  }

  public Map<Long, Long> getOldAndNewAccountRef() {
    return oldAndNewAccountRef;
  }

  public void setOldAndNewAccountRef(Map<Long, Long> oldAndNewAccountRef) {
    this.oldAndNewAccountRef = oldAndNewAccountRef;
  }

  public Map<Long, String> getAccountLongNumberRef() {
    return accountLongNumberRef;
  }

  public void setAccountLongNumberRef(Map<Long, String> accountLongNumberRef) {
    this.accountLongNumberRef = accountLongNumberRef;
  }

}
