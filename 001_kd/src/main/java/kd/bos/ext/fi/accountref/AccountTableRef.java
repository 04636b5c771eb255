/*
 * Pairs an old and a new account table id with the AccountRef that maps their accounts, and
 * answers account lookups by delegating to it. The AccountRef can be swapped later through its
 * setter.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class AccountTableRef implements Serializable {

  private static final long serialVersionUID = -8231145339754457552L;
  private long oldAccountTableId;
  private long newAccountTableId;

  /**
   * Must be set before any lookup, since the delegating methods call it without a null check.
   */
  private AccountRef accountRef;

  @SdkDeprecated
  public AccountRef getAccountRef() {
    return accountRef;
  }

  public void setAccountRef(AccountRef accountRef) {
    this.accountRef = accountRef;
  }

  @SdkDeprecated
  public AccountTableRef(long oldAccountTableId, long newAccountTableId, AccountRef accountRef) {
    this.oldAccountTableId = oldAccountTableId;
    this.newAccountTableId = newAccountTableId;
    this.accountRef = accountRef;
  }

  public long getOldAccountTableId() {
    return this.oldAccountTableId;
  }

  public long getNewAccountTableId() {
    return this.newAccountTableId;
  }

  public Set<Long> getNewAccountIdSet() {
    return this.accountRef.getNewAccountIdSet();
  }

  public Set<Long> getOldAccountIdSet() {
    return this.accountRef.getOldAccountIdSet();
  }

  public Set<Long> getOldAccountIds(Long newAccountId) {
    return this.accountRef.getOldAccountInfos(newAccountId);
  }

  public Long getNewAccountId(Long oldAccountId) {
    return this.accountRef.getNewAccountId(oldAccountId);
  }

  /**
   * Returns an empty AssGrpDefaultVal instead of null when the old account has no defaults, so
   * callers need no null check.
   */
  public AssGrpDefaultVal getNewDefaultAssgrp(Long oldAccountId){
    AssGrpDefaultVal accountRefDetails = this.accountRef.getAccountDefAssgrp(oldAccountId);
    return accountRefDetails == null ? new AssGrpDefaultVal() : accountRefDetails;
  }

}
