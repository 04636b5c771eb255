/*
 * Holds the account type codes as one-character strings, with helpers that test a code against the
 * budget group (A, B, C) or the asset-and-common group. fromAccountTypeId turns an account type id
 * into its code: it first reads a local cache, and on a miss it loads bd_accounttype and stores
 * the result. isBudgetType chains that lookup into isBudgetProp. buildNonBudgetFilter gives a
 * query filter that leaves out budget codes.
 */
package kd.fi.bd.consts;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.cacheservice.IDataLocalCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 科目类型
 *
 */
@SdkDeprecated
public class AccountType {
    private static final IDataLocalCache typeLocalCache = IDataLocalCache.getCache(CacheModule.accountType, 60);

    public final static String ENTITY = "bd_accounttype";

	public final static String ASSETS = "0"; 		// 资产
    public final static String LIABILITIES = "1"; 	// 负债
    public final static String RIGHTSINTERESTS = "2"; 	// 权益
    public final static String COST = "3"; 			// 成本
    public final static String PROFITLOSS = "4"; 	// 损益
	public final static String BW = "5";			// 表外
    public final static String COMMON = "6";       	// 共同
    public final static String OTHER = "7";       	// 其他类
    public final static String BUDGET_INCOME = "A";   // 预算收入类
    public final static String BUDGET_EXPENSE = "B";   // 预算支出类
    public final static String BUDGET_SURPLUS = "C";   // 预算结余类
    /**
     * True only for "A", "B" or "C"; null gives false. Gives the same result as isBudgetProp.
     */
    public static boolean isBudGetType(String accountType){
        return BUDGET_INCOME.equals(accountType) || BUDGET_EXPENSE.equals(accountType) ||BUDGET_SURPLUS.equals(accountType);
    }

    //财务会计类科目类型
    public final static String[] FINANCIAL_ACCOUNT = {ASSETS,LIABILITIES,RIGHTSINTERESTS,COST,PROFITLOSS,BW,COMMON,OTHER};

    //预算会计类科目类型
    public final static String[] BUDGET_ACCOUNT = {BUDGET_INCOME,BUDGET_EXPENSE,BUDGET_SURPLUS};

    /**
     * 科目类型属性
     */
    public final static String KEY_ACCOUNT_TYPE = "accounttype";
    public final static String KEY_ACCOUNT_TABLE = "accounttableid";

    /**
     * Guava ImmutableSet, so contains(null) returns false rather than throwing.
     */
    private static final Set<String> BUDGET_PROPS = ImmutableSet.of(BUDGET_INCOME, BUDGET_EXPENSE, BUDGET_SURPLUS);

    public static boolean isBudgetProp(String propVal) {
        return BUDGET_PROPS.contains(propVal);
    }

    public static boolean isBudgetType(long accountTypeId) {
        return isBudgetProp(fromAccountTypeId(accountTypeId));
    }

    public static String fromAccountTypeId(long accountTypeId) {
        String result;
        // The cache key is the id as text, e.g. 1001 becomes "1001".
        if ((result = typeLocalCache.get(String.valueOf(accountTypeId), String.class)) != null) {
            return result;
        }

        DynamicObject accountTypeDyn = BusinessDataServiceHelper.loadSingleFromCache(accountTypeId,
                ENTITY, KEY_ACCOUNT_TYPE);
        // A missing row stores an empty string. Since that is not null, later calls return it from
        // the cache without loading again, and isBudgetType then reports false.
        result = accountTypeDyn == null ? "" : accountTypeDyn.getString(KEY_ACCOUNT_TYPE);
        typeLocalCache.put(String.valueOf(accountTypeId), result);
        return result;
    }

    public static QFilter buildNonBudgetFilter() {
        // Joins to "accounttype.accounttype", the code field of the referenced account type, so
        // the filter keeps rows whose code is not A, B or C.
        String accountPropKey = String.join(".", KEY_ACCOUNT_TYPE, KEY_ACCOUNT_TYPE);
        return new QFilter(accountPropKey, "not in", BUDGET_PROPS);
    }

    //只有资产和共同类科目才需要判断是否现金流量项目
    private static final Set<String> ASSET_COMMON_ACCTYPE = ImmutableSet.of(ASSETS, COMMON);
    /**
     * True only for ASSETS ("0") and COMMON ("6"); any other code, or null, gives false.
     */
    public static boolean enableCheckCashPropByAccType(String accountType){
        return ASSET_COMMON_ACCTYPE.contains(accountType);

    }
}
