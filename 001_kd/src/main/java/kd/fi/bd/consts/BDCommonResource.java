/*
 * Supplies the display texts of the fi-bd-common resource (export column headers, result words and
 * message templates) through static getters. Each getter calls ResManager.loadKDString with a
 * Chinese default text, a resource key and a project name every time it runs, so nothing is cached
 * here. Templates with %1$s-style placeholders come back unformatted, and the caller must fill
 * them with String.format. Only getMessageConstantsE006Text formats its own result, and
 * getMessageConstantsE005Text reads from a different project.
 */
package kd.fi.bd.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础资料国际化文本内容
 * fi-bd-common.properties
 *
 */
public final class BDCommonResource {

    /**
     * Private so that the class, which holds only static getters, cannot be instantiated; the
     * trailing semicolon after the body is an empty member declaration and has no effect.
     */
    private BDCommonResource() {};

    /**
     * 成功
     * @return 成功
     */
    public static String getSuccessText() {
        // The key, not the method name or the Chinese text, selects the translated entry, so the
        // "ExportHeader_0" and "fi-bd-common" pair must stay in step with the resource file; the
        // Chinese string is only the default text passed in.
        return ResManager.loadKDString("成功", "ExportHeader_0", "fi-bd-common");
    }

    /**
     * 失败
     * @return 失败
     */
    public static String getFailedText() {
        return ResManager.loadKDString("失败", "ExportHeader_1", "fi-bd-common");
    }

    /**
     * 跳过
     * @return 跳过
     */
    public static String getSkipText() {
        return ResManager.loadKDString("跳过", "ExportHeader_2", "fi-bd-common");
    }

    /**
     * 延迟
     * @return 延迟
     */
    public static String getDelayText() {
        // Keys are not numbered in method order: this delay text uses ExportHeader_12 while the
        // neighbouring getters use ExportHeader_2 and ExportHeader_3, so a new getter needs a key
        // that no other getter here already uses.
        return ResManager.loadKDString("延迟", "ExportHeader_12", "fi-bd-common");
    }

    /**
     * 组织ID
     * @return 组织ID
     */
    public static String getOrgIdText() {
        return ResManager.loadKDString("组织ID", "ExportHeader_3", "fi-bd-common");
    }

    /**
     * 组织名称
     * @return 组织名称
     */
    public static String getOrgNameText() {
        return ResManager.loadKDString("组织名称", "ExportHeader_4", "fi-bd-common");
    }

    /**
     * 科目ID
     * @return 科目ID
     */
    public static String getAccountIdText() {
        return ResManager.loadKDString("科目ID", "ExportHeader_5", "fi-bd-common");
    }

    /**
     * 科目编码
     * @return 科目编码
     */
    public static String getAccountNumberText() {
        return ResManager.loadKDString("科目编码", "ExportHeader_6", "fi-bd-common");
    }

    /**
     * 现金流量项目编码
     * @return 现金流量项目编码
     */
    public static String getCfitemNumberText() {
        // The cash flow item number header uses ExportHeader_27, the highest header key in this
        // class, although it sits between the account number and account name getters.
        return ResManager.loadKDString("现金流量项目编码", "ExportHeader_27", "fi-bd-common");
    }

    /**
     * 科目名称
     * @return 科目名称
     */
    public static String getAccountNameText() {
        return ResManager.loadKDString("科目名称", "ExportHeader_7", "fi-bd-common");
    }

    /**
     * 结果
     * @return 结果
     */
    public static String getResultText() {
        return ResManager.loadKDString("结果", "ExportHeader_8", "fi-bd-common");
    }

    /**
     * 描述消息
     * @return 描述消息
     */
    public static String getDescriptionText() {
        return ResManager.loadKDString("描述消息", "ExportHeader_9", "fi-bd-common");
    }

    /**
     * 消息类型编码
     * @return 消息类型编码
     */
    public static String getMessageCodeText() {
        return ResManager.loadKDString("消息类型编码", "ExportHeader_10", "fi-bd-common");
    }

    /**
     * 执行次序
     * @return 执行次序
     */
    public static String getExecuteOrderText() {
        return ResManager.loadKDString("执行次序", "ExportHeader_11", "fi-bd-common");
    }

    /**
     * 核算组织名称
     * @return 核算组织名称
     */
    public static String getOrgText() {
        return ResManager.loadKDString("核算组织名称", "ExportHeader_13", "fi-bd-common");
    }

    /**
     * 账簿类型
     * @return 账簿类型
     */
    public static String getBookTypeText() {
        return ResManager.loadKDString("账簿类型", "ExportHeader_14", "fi-bd-common");
    }

    /**
     * 本位币
     * @return 本位币
     */
    public static String getLocalCurText() {
        return ResManager.loadKDString("本位币", "ExportHeader_15", "fi-bd-common");
    }

    /**
     * 第二本位币
     * @return 第二本位币
     */
    public static String getSecLocalCurText() {
        return ResManager.loadKDString("第二本位币", "ExportHeader_16", "fi-bd-common");
    }

    /**
     * 第三本位币
     * @return 第三本位币
     */
    public static String getTrdLocalCurText() {
        return ResManager.loadKDString("第三本位币", "ExportHeader_17", "fi-bd-common");
    }

    /**
     * 集团本位币
     * @return 集团本位币
     */
    public static String getGrpLocalCurText() {
        return ResManager.loadKDString("集团本位币", "ExportHeader_18", "fi-bd-common");
    }

    /**
     * 组织%1$s不存在编码为%2$s的科目
     * @return 组织%1$s不存在编码为%2$s的科目
     */
    public static String getMessageConstantsS001Text() {
        // Returned with its placeholders intact; for example String.format(text, "Org1", "1001")
        // yields 组织Org1不存在编码为1001的科目, with the organisation filling %1$s and the account number
        // filling %2$s. Every message key here except E005's is spelled with the MeesageConstants_
        // prefix and must match the resource file exactly.
        return ResManager.loadKDString("组织%1$s不存在编码为%2$s的科目", "MeesageConstants_S001", "fi-bd-common");
    }

    /**
     * 组织%1$s编码为%2$s的科目已经完全包含本次要添加的维度信息。
     * @return 组织%1$s编码为%2$s的科目已经完全包含本次要添加的维度信息。
     */
    public static String getMessageConstantsS002Text() {
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目已经完全包含本次要添加的维度信息。", "MeesageConstants_S002", "fi-bd-common");
    }

    /**
     * 组织%1$s编码为%2$s的科目创建组织：%3$s不在本次执行的组织范围内。
     * @return 组织%1$s编码为%2$s的科目创建组织：%3$s不在本次执行的组织范围内。
     */
    public static String getMessageConstantsS003Text() {
        // Needs three positional arguments, with %3$s being the creating organisation, so a
        // String.format call that passes only two arguments throws MissingFormatArgumentException.
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目创建组织：%3$s不在本次执行的组织范围内。", "MeesageConstants_S003", "fi-bd-common");
    }

    /**
     * S004 组织%1$s编码为%2$s的科目由上级组织：%3$s执行个性化新增，该组织不进行处理。
     * @return 组织%1$s编码为%2$s的科目由上级组织：%3$s执行个性化新增，该组织不进行处理。
     */
    public static String getMessageConstantsS004Text() {
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目由上级组织：%3$s执行个性化新增，该组织不进行处理。", "MeesageConstants_S004", "fi-bd-common");
    }

    /**
     * S005 组织%1$s编码为%2$s的科目由上级组织：%3$s执行新增维度，该组织不进行处理。
     * @return 组织%1$s编码为%2$s的科目由上级组织：%3$s执行新增维度，该组织不进行处理。
     */
    public static String getMeesageConstantsS005Text() {
        // The getters for S005 and S006 are spelled getMeesage... unlike the other message
        // getters, so callers must use those names exactly as written.
        return ResManager.loadKDString("组织%1$s编码为%2$s的科目由上级组织：%3$s执行新增维度，该组织不进行处理。", "MeesageConstants_S005", "fi-bd-common");
    }

    /**
     * 顶层节点不在批量增加核算范围内，继续执行保存操作。
     * @return 顶层节点不在批量增加核算范围内，继续执行保存操作。
     */
    public static String getMeesageConstantsS006Text() {
        // Has no placeholders, so this text can be shown without formatting.
        return ResManager.loadKDString("顶层节点不在批量增加核算范围内，继续执行保存操作。", "MeesageConstants_S006", "fi-bd-common");
    }

    /**
     * 版本化日期后已经存在版本化记录。
     * @return 版本化日期后已经存在版本化记录。
     */
    public static String getMessageConstantsE001Text() {
        return ResManager.loadKDString("版本化日期后已经存在版本化记录。", "MeesageConstants_E001", "fi-bd-common");
    }

    /**
     * 版本化日期之后存在业务发生:
     * @return 版本化日期之后存在业务发生:
     */
    public static String getMessageConstantsE002Text() {
        return ResManager.loadKDString("版本化日期之后存在业务发生:", "MeesageConstants_E002", "fi-bd-common");
    }

    /**
     * 由于当前组织的下级组织版本化科目失败，因此上级组织版本化科目会失败，请检查版本化失败的下级组织。
     * @return 由于当前组织的下级组织版本化科目失败，因此上级组织版本化科目会失败，请检查版本化失败的下级组织。
     */
    public static String getMessageConstantsE003Text() {
        return ResManager.loadKDString("由于当前组织的下级组织版本化科目失败，因此上级组织版本化科目会失败，请检查版本化失败的下级组织。", "MeesageConstants_E003",
            "fi-bd-common");
    }

    /**
     * E006: 系统异常: %1$s, TraceId: %2$s。
     *
     * %1$s：错误信息; %2$s：TraceId。
     *
     * @param errorMsg 错误信息
     * @param traceId traceId
     * @return 格式化后的系统异常信息
     */
    public static String getMessageConstantsE006Text(String errorMsg, String traceId) {
        // Loads the template and fills it in one step; with errorMsg "timeout" and traceId "abc"
        // the result is 系统异常: timeout, TraceId: abc。. String.format prints a null argument as
        // "null", and a translated template that refers to a position beyond %2$s would throw.
        return String.format(ResManager.loadKDString("系统异常: %1$s, TraceId: %2$s。", "MeesageConstants_E006", "fi-bd-common"), errorMsg, traceId);
    }

    /**
     * 属性
     * @return 属性
     */
    public static String getChangePropText() {
        return ResManager.loadKDString("属性", "ExportHeader_19", "fi-bd-common");
    }

    /**
     * 使用组织名称
     * @return 使用组织名称
     */
    public static String getUseOrgNameText() {
        return ResManager.loadKDString("使用组织名称", "ExportHeader_20", "fi-bd-common");
    }

    /**
     * 创建组织名称
     * @return 创建组织名称
     */
    public static String getCreateOrgNameText() {
        return ResManager.loadKDString("创建组织名称", "ExportHeader_21", "fi-bd-common");
    }

    /**
     * 添加
     * @return 添加
     */
    public static String getAddText() {
        return ResManager.loadKDString("添加", "ExportHeader_22", "fi-bd-common");
    }

    /**
     * 数量核算
     * @return 数量核算
     */
    public static String getQtyText() {
        return ResManager.loadKDString("数量核算", "ExportHeader_24", "fi-bd-common");
    }

    /**
     * 维度类型
     * @return 维度类型
     */
    public static String getAsstactTypeText() {
        return ResManager.loadKDString("维度类型", "ExportHeader_25", "fi-bd-common");
    }

    /**
     * 修改方式
     * @return 修改方式
     */
    public static String getModifyTypeText() {
        return ResManager.loadKDString("修改方式", "ExportHeader_26", "fi-bd-common");
    }

    /**
     * 版本化日期对应多个会计期间，请调整版本化日期。
     * @return 版本化日期对应多个会计期间，请调整版本化日期。
     */
    public static String getMessageConstantsE005Text() {
        // Unlike every other getter here, this one reads key AccountViewSaveValidator_181 from the
        // fi-bd-opplugin project rather than fi-bd-common, so the entry must exist in that
        // project's resources.
        return ResManager.loadKDString("版本化日期对应多个会计期间，请调整版本化日期。", "AccountViewSaveValidator_181", "fi-bd-opplugin");
    }


}
