/*
 * Mutable parameter object for replacing the account on a voucher with another version. It carries
 * the org, account master, voucher and current account tables, account number, period, book type,
 * account and assgrp id. It also holds optional extras: assgrp default values, a voucher-edit-page
 * flag and custom account filters. The constructor fills the core fields, and the extras start
 * empty and are set afterwards.
 */
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class AccountVersionReplaceParam {
    // 核算组织
    private long orgId;
    // 科目主档id
    private long accountMasterid;
    // 凭证科目表
    private long voucherAccountTableId;
    // 当前科目表
    private long curAccountTableId;
    // 科目编码
    private String accountNumber;
    // 会计期间
    private DynamicObject period;
    // 账簿类型
    private long bookTypeId;
    // 凭证科目
    private DynamicObject account;
    // 核算维度id
    private long assgrpId;
    // 核算维度默认值
    private AssGrpDefaultVal assgrpDefVal = null;
    //是否来自凭证编辑页
    private boolean isFromVoucherEdit = false;
    //账号自定义过滤条件
    private final List<QFilter> customAccountFilterList = new ArrayList<>(10);

    /**
     * Sets only the core fields. The assgrp defaults stay null, the edit flag stays false and the
     * filter list stays empty until set separately.
     */
    @SdkDeprecated
    public AccountVersionReplaceParam(long orgId, long accountMasterid, long voucherAccountTableId, long curAccountTableId
            , String accountNumber, DynamicObject period, long bookTypeId, DynamicObject account, long assgrpId) {
        this.orgId = orgId;
        this.accountMasterid = accountMasterid;
        this.voucherAccountTableId = voucherAccountTableId;
        this.curAccountTableId = curAccountTableId;
        this.accountNumber = accountNumber;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.account = account;
        this.assgrpId = assgrpId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAccountMasterid() {
        return accountMasterid;
    }

    public void setAccountMasterid(long accountMasterid) {
        this.accountMasterid = accountMasterid;
    }

    public long getVoucherAccountTableId() {
        return voucherAccountTableId;
    }

    public void setVoucherAccountTableId(long voucherAccountTableId) {
        this.voucherAccountTableId = voucherAccountTableId;
    }

    public long getCurAccountTableId() {
        return curAccountTableId;
    }

    public void setCurAccountTableId(long curAccountTableId) {
        this.curAccountTableId = curAccountTableId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public void setPeriod(DynamicObject period) {
        this.period = period;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public DynamicObject getAccount() {
        return account;
    }

    public void setAccount(DynamicObject account) {
        this.account = account;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    @SdkDeprecated
    public AssGrpDefaultVal getAssgrpDefVal() {
        return assgrpDefVal;
    }

    public void setAssgrpDefVal(AssGrpDefaultVal assgrpDefVal) {
        this.assgrpDefVal = assgrpDefVal;
    }

    public List<QFilter> getCustomAccountFilterList() {
        // Returns the field itself, so changes made by callers change this parameter's filters.
        return customAccountFilterList;
    }

    public boolean getIsFromVoucherEdit() {
        return isFromVoucherEdit;
    }

    /**
     * The argument, named copyVoucher, is stored as the voucher-edit-page flag.
     */
    public void setIsFromVoucherEdit(boolean copyVoucher) {
        this.isFromVoucherEdit = copyVoucher;
    }
}
