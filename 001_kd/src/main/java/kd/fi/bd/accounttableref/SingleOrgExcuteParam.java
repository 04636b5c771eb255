/*
 * Carries one organisation's run of an account table change: the org, the effective date, the
 * mapping master id and the disable parameter. getAccountTableRefDO loads the mapping record
 * lazily, querying at most once per object. getAccountTableRef converts that record to an
 * AccountTableRef on first request and caches it, and both change checks read from the record.
 * Because these caches live in the object, an instance belongs to a single run, and changing the
 * disable parameter drops only the converted reference, not the loaded record.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.QFBuilder;

/**
 * 单组织执行参数<br>
 * 执行参数对象中存在缓存，因此不可复用<br>
 * 
 *
 */
public class SingleOrgExcuteParam implements Serializable {

    private static final long serialVersionUID = -8203182660042724402L;;

    /**
     * 应用组织ID
     */
    private final long orgId;
    /**
     * 生效日期
     */
    private final Date excuteDate;
    /**
     * 科目表变更映射关系
     */
    private final long accountTableRefMasterId;
    /**
     * 科目表变更映射关系DO
     */
    private DynamicObject accountTableRefDO;

    /**
     * 科目表变更映射关系
     */
    private AccountTableRef accountTableRef;

    /*
     * 是否有映射关系变化；true=有变化；false=无变化
     */
    private boolean isRefChanged = false;

    /*
     * 是否有修改分录对照表数据（含新增、删除、修改）； true=有变更；false=无变更
     */
    private boolean isAccountTableChanged = true;

    /**
     * 失效参数
     */
    private DisableParam disableParam;

    /**
     * 内部构造
     * 
     * @param orgId
     *            组织ID
     * @param excuteDate
     *            生效日期
     * @param accountTableRefMasterId
     *            科目表变更映射关系
     * @param disableParam
     *            失效参数
     */
    protected SingleOrgExcuteParam(long orgId, Date excuteDate, long accountTableRefMasterId,
            DisableParam disableParam) {
        this.orgId = orgId;
        this.excuteDate = excuteDate;
        this.accountTableRefMasterId = accountTableRefMasterId;
        // The mapping DO is not loaded here; it stays null until the second create sets it or the
        // first access fetches it.
        this.disableParam = disableParam;

    }

    /**
     * 构造一个单组织执行参数对象
     * 
     * @param orgId
     *            组织ID
     * @param excuteDate
     *            生效日期
     * @param accountTableRefMasterId
     *            科目表变更映射关系
     * @param disableParam
     *            失效参数
     * @return SingleOrgExcuteParam
     */
    protected static SingleOrgExcuteParam create(long orgId, Date excuteDate, long accountTableRefMasterId,
            DisableParam disableParam) {
        return new SingleOrgExcuteParam(orgId, excuteDate, accountTableRefMasterId, disableParam);
    }

    /**
     * 构造一个单组织执行参数对象
     * 
     * @param orgId
     *            组织ID
     * @param excuteDate
     *            生效日期
     * @param accountTableRefMasterId
     *            科目表变更映射关系
     * @param disableParam
     *            失效参数
     * @param accountTableRefDO
     *            科目表变更映射关系DO
     * @return SingleOrgExcuteParam
     */
    protected static SingleOrgExcuteParam create(long orgId, Date excuteDate, long accountTableRefMasterId,
            DisableParam disableParam, DynamicObject accountTableRefDO) {
        SingleOrgExcuteParam singleOrgExcuteParam = new SingleOrgExcuteParam(orgId, excuteDate, accountTableRefMasterId,
                disableParam);
        // Setting the DO up front means getAccountTableRefDO returns it without querying.
        singleOrgExcuteParam.setAccountTableRefDO(accountTableRefDO);
        return singleOrgExcuteParam;
    }

    /**
     * 获取组织
     * @return long
     */
    public long getOrgId() {
        return orgId;
    }

    /**
     * 获取生效日期
     * @return Date
     */
    protected Date getExcuteDate() {
        return excuteDate;
    }

    /**
     * 获取科目表变更映射关系
     * @return long
     */
    protected long getAccountTableRefMasterId() {
        return accountTableRefMasterId;
    }
    
    /**
     * 是否已查询过映射关系DO
     */
    private boolean isQuery = false;

    /**
     * 设置科目表变更映射关系DO
     * @param accountTableRefDO DynamicObject
     */
    protected void setAccountTableRefDO(DynamicObject accountTableRefDO) {
        this.accountTableRefDO = accountTableRefDO;
    }

    /**
     * 获取科目表变更映射关系DO
     * @return DynamicObject
     */
    protected DynamicObject getAccountTableRefDO() {
        // isQuery keeps a query that found nothing from being repeated: after one attempt, a null
        // result is returned as is. A DO set through setAccountTableRefDO skips the query
        // entirely.
        if (!isQuery && Objects.isNull(accountTableRefDO)) {
            QFBuilder masterFilter = new QFBuilder("masterid", "=",
                    accountTableRefMasterId);
            // The record must match the master id, have an enable date exactly equal to
            // excuteDate, and pass the base data filter for orgId.
            masterFilter.add("enabledate", "=", excuteDate);
            masterFilter.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId));
            this.accountTableRefDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref",
                    masterFilter.toArray());
            isQuery = true;
        }
        return this.accountTableRefDO;
    }

    /**
     * 获取科目表变更映射关系
     * @return AccountTableRef
     */
    protected AccountTableRef getAccountTableRef() {
        // 映射关系未缓存时，由DO转换并缓存
        if (!Objects.isNull(this.getAccountTableRefDO()) && Objects.isNull(this.accountTableRef)) {
            // The conversion uses excuteDate, orgId and the disable parameter, which is why
            // setDisableParam clears this cache.
            this.accountTableRef = AccountTableRefCastUtils.castFromDynamicObject(this.getAccountTableRefDO(),
                    excuteDate, orgId, this.getDisableParam());
        }
        return this.accountTableRef;
    }

    /**
     * 获取内部失效参数对象
     * @return DisableParam
     */
    protected DisableParam getDisableParam() {
        return disableParam;
    }

    /**
     * 设置内部失效参数对象
     * @param disableParam DisableParam
     */
    protected void setDisableParam(DisableParam disableParam) {
        this.disableParam = disableParam;
        // Dropping the cached reference makes getAccountTableRef convert again with the new
        // parameter; the loaded DO is kept.
        this.accountTableRef = null;
    }

    /**
     * 映射关系是否变化
     * @return boolean
     */
    protected boolean isRefChanged() {
        // Without a DO, the stored value is returned, which starts as false. With a DO, the flag
        // is true when any mappingentry row has ischange set, and false when the collection is
        // empty.
        if (!Objects.isNull(this.getAccountTableRefDO())) {
            this.isRefChanged = this.getAccountTableRefDO().getDynamicObjectCollection("mappingentry")
                .stream().anyMatch(x -> x.getBoolean("ischange"));
        }
        return this.isRefChanged;
    }

    /**
     * 分录是否有变化（含新增、删除、修改）
     * @return boolean
     */
    protected boolean isAccountTableChanged() {
        if (!Objects.isNull(this.getAccountTableRefDO())) {
            // With a DO, the result is true when isentrychange is set, when there is no disable
            // parameter, or when the parameter asks to disable the source record. For example, a
            // real disable that keeps the source, with unchanged entries, gives false. Without a
            // DO, the stored value is returned, which starts as true.
            this.isAccountTableChanged = this.getAccountTableRefDO().getBoolean("isentrychange")
                || null == this.getDisableParam() || this.getDisableParam().isDeleteRecord();
        }
        return this.isAccountTableChanged;
    }

}
