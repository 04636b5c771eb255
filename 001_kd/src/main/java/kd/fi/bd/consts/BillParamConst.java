/*
 * Declares string constants only: an entity identifier, the number and id of the FI cloud and of
 * the fibd and gl applications, and dotted parameter keys under fi.bd and fi.gl. Those keys name
 * switches, thresholds and batch sizes for accounts, account tables, vouchers, balances, cash flow
 * items and collection capacities. Every field is a static final String set from a literal, so the
 * compiler inlines the values into classes that reference them. A changed value therefore takes
 * effect in those classes only after they are recompiled as well.
 */
package kd.fi.bd.consts;

public class BillParamConst {
    /**
     * This is the only identifier here with the fa_ prefix; none of the parameter keys below begin
     * with it, so it is not a prefix for them.
     */
    public static final String BILL_PARAM_ENTRY = "fa_billparam";

    /* 云 */
    /**
     * 云编码
     */
    public static final String FI_CLOUD_NUMBER = "FI";
    /**
     * 云id
     */
    public static final String FI_CLOUD_ID = "83bfebc8000002ac";

    /**
     * 应用编码
     */
    public static final String BD_APP_NUMBER = "fibd";
    /**
     * 应用id
     */
    public static final String BD_APP_ID = "P9H6JC5EVP1";
    /**
     * 应用编码
     */
    public static final String GL_APP_NUMBER = "gl";
    /**
     * 应用id
     */
    public static final String GL_APP_ID = "83bfebc8000017ac";

    /**
     * 科目余额表是否启用末级期间余额
     */
    public static final String KEY_ENABLE_ACCT_END_PERIOD_QUERY = "fi.gl.balance.enableAccbalEndPeriodQuery";

    /**
     * 决定科目余额表表分录的辅助核算字段个数 
     */
    public static final String BALANCE_ASSIST_MAX_COUNT = "fi.bd.accounttable.balanceAssistMaxCount";

    /**
     * 决定科目表表分录的辅助核算字段个数
     */
    public static final String COMMON_ASSIST_MAX_COUNT = "fi.bd.accounttable.comAssistMaxCount";

    /*科目批量导入*/
    /**
     *科目批量导入行列转置
     */
    public static final String COLUMN_TO_LINE = "fi.bd.account.batchimport.columntoline";

    /**
     *删除科目时忽略引用实体
     */
    public static final String IGNORE_REF_ENTITY = "fi.bd.account.accountref.ignorerefentitys";

    /**
     * 预制参数：树节点强制校验是否启用
     */
    public static final String VALIDATE_FORCE = "fi.bd.bitreenode.validate.force.enable";

    /**
     * 预制参数：科目是否记录操作日志
     */
    public static final String ACCOUNT_OPERATION_LOG = "fi.bd.account.operation.log";

    /**
     * 科目版本化时是否刷新并重建科目分配表
     */
    public static final String REBUILD_ACCOUNT_U_TABLE = "fi.bd.account.version.refreshandrebuild";

    /**
     * 科目未分配组织的版本添加分配组织 是否允许。
     */
    public static final String ALLOW_UNASSGIN_VERSION_ADD = "fi.bd.account.unassign.allowunassignversionadd";

    /**
     * 科目分配查询的最大行数
     */
    public static final String ACCOUNT_QUERY_MAX_ROW = "fi.bd.account.query.assign.limitsiz";

    /**
     * 科目表删除时，忽略指定单据列表
     */
    public static final String ACCOUNT_TABLE_IGNORE_REF_ENTITIES = "fi.bd.accounttable.delete.ignorerefentityids";
    /**
     * Undocumented account-level counterpart of the key above, differing only in fi.bd.account
     * instead of fi.bd.accounttable. It is distinct from IGNORE_REF_ENTITY, whose key ends in
     * accountref.ignorerefentitys, and from the ignorerefentitycheck key below, so each of these
     * constants names a separate setting.
     */
    public static final String ACCOUNT_IGNORE_REF_ENTITIES = "fi.bd.account.delete.ignorerefentityids";


    /**
     * 科目删除时是否忽略引用实体检查
     */
    public static final String ACCOUNT_IGNORE_REF_ENTITIES_CHECK = "fi.bd.account.delete.ignorerefentitycheck";

    /**
     * 凭证查询增强排序开关
     */
    public static final String KEY_ENABLE_ENHANCE_ORDER = "fi.gl.voucher.query.enhanceorder.enable";

    /**
     * 凭证查询是否使用临时凭证索引
     */
    public static final String VOUCHER_QUERY_WITH_TEMP_VOUCHER_INDEX = "fi.gl.voucher.query.withTempVoucherIndex.enable";
    /**
     * 凭证查询是否强制按编号排序
     */
    public static final String KEY_ENABLE_NUMBER_ORDER = "fi.gl.voucher.query.forceNumberOrder.enable";

    /**
     * 凭证查询辅助核算分组字段的筛选项上限
     */
    public static final String ENHANCE_FLEX_FILTER_GROUPID_LIMITSIZE = "fi.gl.voucher.query.filters.limitsize";

    /**
     * 凭证查询辅助核算科目字段的筛选项上限
     */
    public static final String ENHANCE_FLEX_FILTER_ACCOUNT_LIMITSIZE = "fi.gl.voucher.query.filters.account.limitsize";


    /**
     * 凭证是否过滤共同分录
     */
    public static final String KEY_ENABLE_ENTRY_FILTER = "fi.gl.voucher.entryredundant.filter.enable";

    /**
     * 科目分配检查是否修复
     */
    public static final String KEY_CHECKED_TO_REPAIR = "fi.bd.account.acccheck";

    /**
     * 按组织分组批量处理时，每批的组织数
     */
    public static final String KEY_ORG_BATCH_SIZE = "fi.bd.util.BizHappenUtils.batchOrgSize";

    /**
     * 科目余额表启用accountid查询
     */
    public static final String KEY_ENABLE_ACCT_QUERY = "fi.gl.balance.enableacctbalquery";

    /**
     * 科目表校正异常检测
     */
    public static final String KEY_HEALTH_CHECK = "fi.bd.account.healthcheck";

    /**
     * 健康度检查每批的最大组织数
     */
    public static final String KEY_HEALTH_CHECK_ORG_SIZE = "fi.bd.account.healthcheck.orgsize";
    /**
     * 科目分配到已存在的独立核算组织，是否考虑组织合并的情况
     */
    public static final String KEY_ACCOUNT_ASSIGN_SUPPORT_ORG_MOVE = "fi.bd.account.assign.supportorgmove";

    /**
     * 是否启用现金流量替换
     */
    public static final String CASH_FLOW_ITEM_REPLACE_CONFIG = "fi.gl.cashflow.replace.config";
    /**
     * 现金流量项目是否启用版本化功能
     */
    public static final String CASHFLOWITEM_ENABLE_VERSION = "fi.gl.cashlowitem.enableversion";
    /**
     * 新模型现金流量项目是否启用版本化功能
     */
    public static final String KEY_NEWMODEL_CASHFLOWITEM_ENABLE_VERSION = "fi.gl.cashlowitem.newmodelenableversion";
    /**
     * 批量处理的大小
     */
    public static final String BATCH_PROCESS_SIZE = "fi.bd.util.batchprocessutil.size";
    /**
     * 帐簿使用接口检查批量处理的大小
     */
    public static final String ACCOUNT_BOOK_BATCH_SIZE = "fi.bd.util.accountbookutil.checkbiz.size";


    /**
     * Undocumented key under fi.gl whose last segment is enabletype rather than the .enable suffix
     * that most switches here use, so the string must be copied exactly as written.
     */
    public static final String KEY_ENABLE_ACCOUNT_TREE_MODEL = "fi.gl.acctreemodel.enabletype";

    /**
     * 核算维度类型分组限制开关
     */
    public static final String DESC_ASSTACTTYPE_GROUP_LIMITE_ENABLE = "fi.bd.descasstacttype.group.limit.enable";


    /**
     * 基础资料超大数据量阈值
     */
    public static final String BASE_DATA_HUGE_THRESHOLD = "fi.bd.basedata.huge.threshold";

    /**
     * 科目flex字段orm开关
     */
    public static final String ACCOUNT_FLEX_ORM_ENABLE = "fi.bd.account.flex.orm.enable";

    /**
     * 科目余额启用accountid
     */
    public static final String KEY_BALANCE_ACCOUNTID_ENABLE = "fi.bd.balance.accountid.enable";

    /**
     * 科目列表缓存是否开启
     */
    public static final String KEY_ACCOUNT_LIST_CACHE_ENABLE = "fi.bd.account.list.cache.enable";

    /**
     * 核算体系列表大小
     */
    public static final String ACCOUNTINGSYS_LIST_SIZE = "fi.bd.accountingsys.list.size";


    /**
     * 集合容量上限
     */
    public static final String LIMITED_SET_CAPACITY = "fi.bd.capacity.tools.set.limited";
    /**
     * List counterpart of the set capacity key above, sharing the fi.bd.capacity.tools prefix and
     * the .limited suffix; only the collection segment differs.
     */
    public static final String LIMITED_LIST_CAPACITY = "fi.bd.capacity.tools.list.limited";
    /**
     * Same pattern for maps; the three capacity keys are separate settings, so each limit is
     * configured on its own.
     */
    public static final String LIMITED_MAP_CAPACITY = "fi.bd.capacity.tools.map.limited";
}
