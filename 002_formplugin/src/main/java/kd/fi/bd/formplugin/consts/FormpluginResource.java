/*
 * Static accessors for this plugin's localized UI texts. Each one loads a text through
 * ResManager.loadKDString, passing the Chinese text, its key and the fi-bd-formplugin resource
 * project. Several return format patterns with %s or positional %1$s to %3$s arguments; for
 * example, String.format on the export validate title with 10, 8 and 2 reads as 10 total, 8
 * succeeded and 2 failed. Instances cannot be created, and each call loads the text again instead
 * of caching it.
 */
package kd.fi.bd.formplugin.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 界面插件国际化文本内容
 * fi-bd-formplugin.properties
 *
 */
public final class FormpluginResource {

    /**
     * Resource project shared by every key here. Keys FormpluginResource_0 to
     * FormpluginResource_10 identify the texts within it.
     */
    private static final String FI_BD_FORMPLUGIN = "fi-bd-formplugin";

    private FormpluginResource() {
    }

    /**
     * 校验结果文件名前缀，参数为科目编码
     */
    public static String getExportValidateFileName() {
        return ResManager.loadKDString("科目%s新增核算维度校验结果_", "FormpluginResource_0", FI_BD_FORMPLUGIN);
    }

    /**
     * 组织与科目说明，参数依次为组织名称、科目编码
     */
    public static String getAccountNameOrgName() {
        return ResManager.loadKDString("组织“%1$s”科目“%2$s”：", "FormpluginResource_1", FI_BD_FORMPLUGIN);
    }

    /**
     * 校验结果汇总，参数依次为总数、成功数、失败数
     */
    public static String getExportValidateTitle() {
        return ResManager.loadKDString("下级组织新增核算维度校验共%1$s条，成功%2$s条，失败%3$s条。", "FormpluginResource_2",
                FI_BD_FORMPLUGIN);
    }

    /**
     * The download, cancel and continue-save labels and the status texts below take no format
     * arguments.
     */
    public static String getDownloadText() {
        return ResManager.loadKDString("下载", "FormpluginResource_3", FI_BD_FORMPLUGIN);
    }

    public static String getCancelText() {
        return ResManager.loadKDString("取消", "FormpluginResource_4", FI_BD_FORMPLUGIN);
    }

    public static String getContinueSaveText() {
        return ResManager.loadKDString("继续保存", "FormpluginResource_5", FI_BD_FORMPLUGIN);
    }

    /**
     * 新增核算维度占用锁的说明，参数为用户名称
     */
    public static String getAssistAddingMsg() {
        return ResManager.loadKDString("用户%s正在为该科目新增核算维度，请稍后再试。", "FormpluginResource_6", FI_BD_FORMPLUGIN);
    }

    public static String getFailedMsg() {
        return ResManager.loadKDString("操作失败", "FormpluginResource_7", FI_BD_FORMPLUGIN);
    }

    public static String getExecuteSuccessText() {
        return ResManager.loadKDString("执行成功。", "FormpluginResource_8", FI_BD_FORMPLUGIN);
    }

    /**
     * 新增结果文件名前缀，参数为科目编码
     */
    public static String getExportAddFileName() {
        return ResManager.loadKDString("科目%s新增核算维度结果_", "FormpluginResource_9", FI_BD_FORMPLUGIN);
    }

    /**
     * 新增结果汇总，参数依次为总数、成功数、失败数
     */
    public static String getExportAddTitle() {
        return ResManager.loadKDString("新增核算维度共%1$s条，成功%2$s条，失败%3$s条。", "FormpluginResource_10",
                FI_BD_FORMPLUGIN);
    }
}
