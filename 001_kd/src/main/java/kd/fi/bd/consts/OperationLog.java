/*
 * Collects the facts of one account operation and turns them into a bd_account_oplog data package.
 * The constructor takes the request id and current user from RequestContext and starts orgs,
 * entries and both snapshot lists empty; callers then fill them through setters and the add
 * methods. toDynamicObject checks required state, writes head fields, serialises the before and
 * after snapshots to JSON text, and queries bd_accountview once so each entry row shows the
 * account's current number and full name.
 */
package kd.fi.bd.consts;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 科目操作日志
 */
public class OperationLog {

    /** 操作组织 */
    private static final String KEY_OPERATION_ORG = "oporg";
    /** 请求 id */
    private static final String KEY_REQUEST_ID = "requestid";
    /** 操作类型 */
    private static final String KEY_OPERATION_TYPE = "optype";
    /** 操作人 */
    private static final String KEY_OPERATOR_ID = "creator";
    /** 操作时间 */
    private static final String KEY_OPERATION_TIME = "optime";
    /** 科目表 id */
    private static final String KEY_ACCOUNT_TABLE = "accounttable";
    /** 操作科目 */
    private static final String KEY_OPERATION_ACCOUNTIDS = "opaccountids";
    /** 使用组织 */
    private static final String KEY_OPERATION_ORGIDS = "oporgids";
    /** 使用组织 */
    private static final String KEY_BASEDATA = "fbasedataid";
    /** 操作日志 */
    private static final String KEY_OPERATION_LOG = "oplog";
    /** 修改前科目*/
    private static final String KEY_OLD_ACCOUNT = "oldaccount";
    /** 修改后科目*/
    private static final String KEY_NEW_ACCOUNT = "newaccount";
    /** 分录 */
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    /** 分录 id */
    private static final String KEY_ENTITY_TRACEID = "traceid";
    /** 分录组织 */
    private static final String KEY_ENTITY_OEG = "org";
    /** 分录科目 id */
    private static final String KEY_ENTITY_ACCOUNT_ID = "accountid";
    /** 分录科目代码 */
    private static final String KEY_ENTITY_ACCOUNT_NUMBER = "number";
    /** 分录科目名称 */
    private static final String KEY_ENTITY_ACCOUNT_FULLNAME = "fullname";
    /** 分录操作类型 */
    private static final String KEY_ENTITY_OPERATION_TYPE = "operationtype";
    /** 分录操作结果 */
    private static final String KEY_ENTITY_STATUS = "status";
    /** 分录日志 */
    private static final String KEY_ENTITY_LOG = "log";


    /** 操作组织 */
    private Long operationOrgId;
    /** 请求 id */
    private String requestId;
    /** 操作类型 */
    private AccountOperationType operationType;
    /** 操作人 */
    private Long operatorId;
    /** 操作时间 */
    private Date operationTime;
    /** 科目表 id */
    private Long accountTableId;
    /** 操作科目 */
    private Set<Long> accountIds;
    /** 使用组织 */
    private Set<Long> orgIds;
    /** 操作日志 */
    private String log;
    /** 修改前科目 */
    private List<DynamicObject> oldAccounts;
    /** 修改后科目 */
    private List<DynamicObject> newAccounts;
    /** 分录 */
    private List<OperationLogEntry> entryEntity;


    /**
     * The accountIds set is stored as passed, not copied, so later changes by the caller show in
     * the log; a null set is replaced by an empty one.
     */
    public OperationLog(long operationOrgId, AccountOperationType operationType, Long accountTableId, Set<Long> accountIds) {
        this.operationOrgId = operationOrgId;
        // Request id and operator are fixed from the current request when the log is built; the
        // setters can replace them before conversion.
        this.requestId = RequestContext.get().getRequestId();
        this.operationType = operationType;
        this.operatorId = RequestContext.get().getCurrUserId();
        this.accountTableId = accountTableId;
        this.orgIds = new HashSet<>(8);
        this.entryEntity = new ArrayList<>(8);
        if (accountIds != null) {
            this.accountIds = accountIds;
        } else {
            this.accountIds = new HashSet<>(8);
        }
        this.oldAccounts = new ArrayList<>(8);
        this.newAccounts = new ArrayList<>(8);
    }

    /**
     * 转换为科目操作日志数据包，分录的科目代码和名称以查询到的科目为准。
     */
    public DynamicObject toDynamicObject() {
        // Each failed check throws IllegalArgumentException before anything is built; accountIds
        // can only be null after setAccountIds(null), and an operation org of 0 is rejected.
        Preconditions.checkArgument(this.accountIds != null);
        Preconditions.checkArgument(this.operationOrgId != 0);
        Preconditions.checkArgument(this.operationType != null);
        // The entity key is written inline here rather than taken from EntityName.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_account_oplog"));
        dynamicObject.set(KEY_OPERATION_ORG, this.operationOrgId);
        dynamicObject.set(KEY_REQUEST_ID, this.requestId);
        // The head stores the type's description text, which entries without their own type copy
        // further down.
        dynamicObject.set(KEY_OPERATION_TYPE, this.operationType.getDesc());
        dynamicObject.set(KEY_OPERATOR_ID, this.operatorId);
        // The time written is the moment of conversion, so calling toDynamicObject twice gives two
        // different times.
        dynamicObject.set(KEY_OPERATION_TIME, new Date());
        dynamicObject.set(KEY_ACCOUNT_TABLE, this.accountTableId);
        // Ids are joined with commas in the set's iteration order, e.g. {101, 102} gives
        // "101,102"; an empty set gives an empty string.
        dynamicObject.set(KEY_OPERATION_ACCOUNTIDS, StringUtils.join(this.accountIds.toArray(), ","));
        // orgIds is null only after setOrgIds(null), and then no org rows are written; otherwise
        // each org id becomes one row of the collection, which is cleared first so only these ids
        // remain.
        if (this.orgIds != null) {
            DynamicObjectCollection orgs = dynamicObject.getDynamicObjectCollection(KEY_OPERATION_ORGIDS);
            orgs.clear();
            for (Long orgId : this.orgIds) {
                DynamicObject orgRow = orgs.addNew();
                orgRow.set(KEY_BASEDATA, orgId);
            }
        }
        // A null or empty log is written as the localized text for success; otherwise only the
        // first 1000 characters are kept, e.g. a 1500-character log loses its last 500.
        dynamicObject.set(KEY_OPERATION_LOG, StringUtils.isEmpty(this.log)? ResManager.loadKDString("成功", "OperationLog_1", "fi-bd-common")
                : StringUtils.truncate(this.log,  1000));
        // Empty snapshot lists become empty strings, as dynamicObjectsToString returns for them.
        dynamicObject.set(KEY_OLD_ACCOUNT, dynamicObjectsToString(this.oldAccounts));
        dynamicObject.set(KEY_NEW_ACCOUNT, dynamicObjectsToString(this.newAccounts));
        // Account ids go in as keys with null values first, so each id is queried once even if
        // several entries share it; the query then fills in the ones found.
        Map<Long, DynamicObject> accountMap = new HashMap<>(8);
        for (OperationLogEntry operationLogEntry : this.entryEntity) {
            accountMap.put(operationLogEntry.getAccountId(), null);
        }
        // All entry accounts are fetched in one query on id, number and fullname instead of one
        // query per entry.
        DynamicObjectCollection accounts = QueryServiceHelper.query(EntityName.ACCOUNTVIEW,"id, number, fullname",
                new QFilter[]{new QFilter("id", "in", accountMap.keySet())});
        for (DynamicObject account : accounts) {
            accountMap.put(account.getLong("id"), account);
        }
        DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        for (OperationLogEntry entryRow : this.entryEntity) {
            DynamicObject entryObj = entry.addNew();
            entryObj.set(KEY_ENTITY_TRACEID, entryRow.getTraceId());
            entryObj.set(KEY_ENTITY_OEG, entryRow.getOrgId());
            entryObj.set(KEY_ENTITY_ACCOUNT_ID, entryRow.getAccountId());
            // Entry values are written first and then overwritten by the queried number and full
            // name when the account was found; an id absent from bd_accountview keeps the entry's
            // own values.
            entryObj.set(KEY_ENTITY_ACCOUNT_NUMBER, entryRow.getNumber());
            entryObj.set(KEY_ENTITY_ACCOUNT_FULLNAME, entryRow.getAccountName());
            DynamicObject account = accountMap.get(entryRow.getAccountId());
            if (account != null) {
                entryObj.set(KEY_ENTITY_ACCOUNT_NUMBER, account.getString("number"));
                entryObj.set(KEY_ENTITY_ACCOUNT_FULLNAME, account.getString("fullname"));
            }
            // An entry without its own type takes the head's description set above, so the head
            // must be written before the rows.
            entryObj.set(KEY_ENTITY_OPERATION_TYPE, entryRow.getOperationType() == null? dynamicObject.get(KEY_OPERATION_TYPE) : entryRow.getOperationType().getDesc());
            // The boolean outcome is stored as localized success or failure text.
            entryObj.set(KEY_ENTITY_STATUS, entryRow.isSuccess() ? ResManager.loadKDString("成功", "OperationLog_1", "fi-bd-common") :
                    ResManager.loadKDString("失败", "OperationLog_2", "fi-bd-common"));
            // A null entry log leaves the field unset; a longer log is cut to 1000 characters like
            // the head log.
            if (entryRow.getLog() != null) {
                entryObj.set(KEY_ENTITY_LOG, StringUtils.truncate(entryRow.getLog(),  1000));
            }
        }
        dynamicObject.set(KEY_ENTRY_ENTITY, entry);
        return dynamicObject;
    }

    /**
     * 将数据包逐个序列化为 JSON，列表为空时返回空串。
     */
    private String dynamicObjectsToString(List<DynamicObject> list){
        // A null or empty list gives an empty string; otherwise each object becomes one JSON
        // string and the list's toString joins them, e.g. two objects give "[json1, json2]".
        if (list == null || list.size() == 0) {
            return "";
        }
        List<String> result = new ArrayList<>(8);
        for (DynamicObject dynamicObject : list) {
            result.add(toDynamicObjectJson(dynamicObject));
        }
        return result.toString();
    }

    public long getOperationOrgId() {
        return operationOrgId;
    }

    public void setOperationOrgId(long operationOrgId) {
        this.operationOrgId = operationOrgId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public AccountOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(AccountOperationType operationType) {
        this.operationType = operationType;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public Date getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(Date operationTime) {
        this.operationTime = operationTime;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    /**
     * Passing null here makes toDynamicObject fail its first check.
     */
    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Passing null here makes toDynamicObject write no org rows.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getLog() {
        return log;
    }

    /**
     * A null or empty log is recorded as success by toDynamicObject.
     */
    public void setLog(String log) {
        this.log = log;
    }

    public List<OperationLogEntry> getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(List<OperationLogEntry> entryEntity) {
        this.entryEntity = entryEntity;
    }

    public List<DynamicObject> getOldAccounts() {
        return oldAccounts;
    }

    /**
     * The add methods append to whatever list is set here, since it replaces the one built in the
     * constructor.
     */
    public void setOldAccounts(List<DynamicObject> oldAccounts) {
        this.oldAccounts = oldAccounts;
    }

    /**
     * Null snapshots are ignored, so callers can pass a lookup result without checking it.
     */
    public void addOldAccount(DynamicObject oldAccount) {
        if (oldAccount != null) {
            this.oldAccounts.add(oldAccount);
        }
    }

    /**
     * A null list is ignored; otherwise its elements are appended in order.
     */
    public void addOldAccount(List<DynamicObject> oldAccounts) {
        if (oldAccounts != null) {
            this.oldAccounts.addAll(oldAccounts);
        }
    }

    public List<DynamicObject> getNewAccounts() {
        return newAccounts;
    }

    public void setNewAccounts(List<DynamicObject> newAccounts) {
        this.newAccounts = newAccounts;
    }

    /**
     * Same rule as addOldAccount: null is ignored.
     */
    public void addNewAccount(DynamicObject newAccount) {
        if (newAccount != null) {
            this.newAccounts.add(newAccount);
        }
    }

    public void addNewAccount(List<DynamicObject> newAccounts) {
        if (newAccounts != null) {
            this.newAccounts.addAll(newAccounts);
        }
    }

    /**
     * Each call builds a fresh binder and serializer from the object's own type, so a list mixing
     * entity types serialises each element by its own metadata.
     */
    private String toDynamicObjectJson(DynamicObject obj) {

        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);

        DcJsonSerializer serializer = new DcJsonSerializer(binder);

        serializer.setIsLocaleValueFull(true);
        serializer.setSerializeComplexProperty(true);

        binder.setOnlyDbProperty(false);

        return serializer.serializeToString(obj, null);
    }
}
