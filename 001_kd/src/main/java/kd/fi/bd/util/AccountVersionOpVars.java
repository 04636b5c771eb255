/*
 * Reads and writes account-operation flags kept as "1"/"0" strings in an OperateOption's
 * variables, which pass settings from the caller into the save, submit and audit steps. Each
 * getter has its own default for a missing key: isAddingAssist, isAutoAssignChildAfterVersioned
 * and isOriginOperation treat a missing key as true, and the other flags treat it as false. Only
 * the exact string "1" counts as true for these getters. Errors for each account are collected as
 * a JSON map under "OperateResultInOption", keyed by "useOrgId_accountId", and each change must be
 * written back to the option to last.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;

/**
 * 包含与对外科目添加行为相关的operate parameter配套方法
 */
public class AccountVersionOpVars {

    private static final String KEY_AUTO_VERSION_CHILD = "autoAssignChildAfterVersionalized";
    private static final String KEY_OPERATION_IS_ORIGIN = "isOriginOperation";
    // 是否是批量添加定性辅助核算项
    private static final String KEY_BATCH_ADDING_ASSIST = "isBatchAddingAssist";
    private static final String KEY_IS_ONLY_VALIDATOR_WORK = "isOnlyValidatorWork";
    public static final String KEY_IS_VERSION_ADD_LEAF = "isversionaddleaf";

    /**
     * 判断是否是视图保存
     *
     * @param operateOption
     */
    public static boolean isViewSave(OperateOption operateOption) {
        // Only the presence of the key matters, so a "viewsave" variable set to "0" still counts
        // as a view save.
        return operateOption.getVariables().containsKey("viewsave");
    }

    /**
     * 判断是否是版本化操作
     *
     * @param operateOption
     */
    public static boolean isVersioning(OperateOption operateOption) {
        // Absent or "0" means not versioning, so setVersioning(option, false) makes this return false.
        String isVersion = operateOption.getVariables().get("isversion");
        // Any other stored value counts as versioning, for example "true" or "2".
        return isVersion != null && !"0".equals(isVersion);
    }

    public static void setVersioning(OperateOption operateOption, boolean isVersioning) {
        operateOption.setVariableValue("isversion", isVersioning ? "1" : "0");
    }

    /**
     * 保存/提交过程中是否需要补齐辅助核算项信息
     *
     * @param operateOption
     */
    public static boolean isAddingAssist(OperateOption operateOption) {
        // A missing key means assist items are filled in; a value such as "true" is not "1" and
        // reads as false.
        return operateOption.getVariables().getOrDefault("isAddAllAssgrps", "1").equals("1");
    }

    public static void setAddingAssist(OperateOption operateOption, boolean isAddingAssist) {
        operateOption.setVariableValue("isAddAllAssgrps", isAddingAssist ? "1" : "0");
    }

    /**
     * 版本化之后是否需要自动分配下级科目
     *
     * @param operateOption
     */
    public static boolean isAutoAssignChildAfterVersioned(OperateOption operateOption) {
        return operateOption.getVariables().getOrDefault(KEY_AUTO_VERSION_CHILD, "1").equals("1");
    }

    public static void setAutoAssignChildAfterVersioned(OperateOption operateOption, boolean enable) {
        operateOption.setVariableValue(KEY_AUTO_VERSION_CHILD, enable ? "1" : "0");
    }

    /**
     * 当前操作是否是由用户发起操作，而非系统完成
     *
     * @param operateOption
     * @return true if it is original triggered by user, otherwise system operated.
     */
    public static boolean isOriginOperation(OperateOption operateOption) {
        return operateOption.getVariables().getOrDefault(KEY_OPERATION_IS_ORIGIN, "1").equals("1");
    }

    /**
     * 将非用户操作，由系统发起操作，在配置中做标记
     *
     * @param operateOption
     */
    public static void setNonOriginOperation(OperateOption operateOption) {
        // Throws IllegalStateException if the option is already marked as user-originated with any
        // value other than "0"; marking it with "0" twice is allowed. The message includes all
        // variables as JSON.
        Preconditions.checkState(
                !operateOption.getVariables().containsKey(KEY_OPERATION_IS_ORIGIN)
                        || operateOption.getVariables().get(KEY_OPERATION_IS_ORIGIN).equals("0"),
                "current operation had been tagged, please double check if it needed. "
                        + SerializationUtils.toJsonString(operateOption.getVariables()));
        operateOption.getVariables().put(KEY_OPERATION_IS_ORIGIN, "0");
    }

    /**
     * 当前操作实际使用的组织id
     *
     * @param operateOption
     */
    public static long getUseOrgId(OperateOption operateOption) {
        // A missing key gives 0, and a value that is not numeric throws NumberFormatException.
        return Long.parseLong(operateOption.getVariables().getOrDefault("useOrgID", "0"));
    }

    public static void setUseOrgId(OperateOption operateOption, long useOrgId) {
        operateOption.setVariableValue("useOrgID", String.valueOf(useOrgId));
    }

    public static void setIsBatchAddingAssist(OperateOption operateOption, boolean isBatchAddingAssist) {
        operateOption.setVariableValue(KEY_BATCH_ADDING_ASSIST, isBatchAddingAssist ? "1" : "0");
    }

    /**
     * 即将执行的保存操作, 是否是添加辅助核算项中跳转设置定性辅助核算项信息的操作
     *
     * @param operateOption
     */
    public static boolean isBatchAddingAssist(OperateOption operateOption) {
        return operateOption.getVariables().getOrDefault(KEY_BATCH_ADDING_ASSIST, "0").equals("1");
    }

    public static void setIsOnlyValidatorWork(OperateOption operateOption, boolean isOnlyValidatorWork) {
        operateOption.setVariableValue(KEY_IS_ONLY_VALIDATOR_WORK, isOnlyValidatorWork ? "1" : "0");
    }

    /**
     * 只执行校验规则
     *
     * @param operateOption
     */
    public static boolean isOnlyValidatorWork(OperateOption operateOption) {
        return operateOption.getVariables().getOrDefault(KEY_IS_ONLY_VALIDATOR_WORK, "0").equals("1");
    }

    /**
     * 版本化之后是否需要更新新增叶子标识
     *
     * @param operateOption
     */
    public static boolean isVersionAddLeaf(OperateOption operateOption) {
        return operateOption.getVariables().getOrDefault(KEY_IS_VERSION_ADD_LEAF, "0").equals("1");
    }

    /**
     * 设置版本化之后是否需要更新新增叶子标识
     *
     * @param operateOption
     */
    public static void setVersionAddLeaf(OperateOption operateOption, boolean isVersionAddLeaf) {
        operateOption.setVariableValue(KEY_IS_VERSION_ADD_LEAF, isVersionAddLeaf ? "1" : "0");
    }

    /**
     * 获取存储于OperateOption中的错误日志数据
     *
     * @param option
     * @return 此结构Map<UseOrgId_AccountId, msg>
     */
    public static Map<String, String> getOperateResultInOption(OperateOption option) {
        // A missing or blank value returns a new empty map. Otherwise the JSON is parsed into a
        // new map, so changes to the returned map do not reach the option until
        // setOperateResultToOption is called.
        String operateResultInOption = option.getVariableValue("OperateResultInOption", "");
        if (StringUtils.isBlank(operateResultInOption)) {
            return new HashMap<>(8);
        }
        return SerializationUtils.fromJsonString(operateResultInOption, Map.class);
    }

    /**
     * 更新错误日志信息到OperateResultInOption中
     *
     * @param option
     * @param errorMap
     */
    public static void setOperateResultToOption(OperateOption option, Map<String, String> errorMap) {
        // A null or empty map writes nothing, so an existing stored value cannot be cleared
        // through this method.
        if (CollectionUtils.isEmpty(errorMap)) {
            return;
        }
        option.setVariableValue("OperateResultInOption", SerializationUtils.toJsonString(errorMap));
    }

    /**
     * 设置是否从版本化或辅助核算项管理页面发起审核行为
     */
    public static void setIsFromRepairOrAssignView(OperateOption operateOption, boolean isFromRepairForCurrAccOp) {
        operateOption.setVariableValue("isFromRepairOrAssignView", isFromRepairForCurrAccOp ? "1" : "0");
    }

    /**
     * 是否从版本化或辅助核算项管理页面发起审核行为
     */
    public static boolean isFromRepairOrAssignView(OperateOption option) {
        return option.getVariables().getOrDefault("isFromRepairOrAssignView", "0").equals("1");
    }

    /**
     * 将科目的错误信息追加到OperateOption中，其中option的最终结构将是Map<UseOrgId_AccountId, error msg>
     *
     * @param option
     * @param dataEntity
     * @param content
     */
    public static void addMessageToOption(OperateOption option, ExtendedDataEntity dataEntity, String content) {
        DynamicObject accDyn = dataEntity.getDataEntity();
        long accountId = accDyn.getLong("id");
        long useOrgId = accDyn.getLong("useorg_id");
        Map<String, String> operateResultInOption = AccountVersionOpVars.getOperateResultInOption(option);
        // Use org 100 and account 5 give the key "100_5", so one account under different use orgs
        // keeps separate messages.
        String errorKey = StringUtils.join(new long[] {useOrgId, accountId}, '_');
        String oldVal = operateResultInOption.computeIfAbsent(errorKey, k -> "");
        // Messages are joined with a newline only after a non-blank value, so "A" followed by "B"
        // gives "A\nB" with no leading newline.
        if (StringUtils.isNotBlank(oldVal)) {
            oldVal += "\n";
        }
        oldVal += content;
        operateResultInOption.put(errorKey, oldVal);
        // 更新到option中
        AccountVersionOpVars.setOperateResultToOption(option, operateResultInOption);
    }
}
