/*
 * Supplies the full stop, semicolon and comma as localized resource strings of the common module,
 * each given a resource key and a default text holding a %s placeholder and the Chinese mark.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: 多语言标点符号
 */
public class MultiLangPunc {
    /**
     * 句号
     */
    public static String fullStop() {
        return ResManager.loadKDString("%s。", "MultiLangPunc_0", FibdApp.instance.commonModule(), "");
    }

    /**
     * 分号
     */
    public static String semicolon() {
        return ResManager.loadKDString("%s；", "MultiLangPunc_1", FibdApp.instance.commonModule(), "");
    }

    /**
     * 逗号
     */
    public static String comma() {
        return ResManager.loadKDString("%s，", "MultiLangPunc_2", FibdApp.instance.commonModule(), "");
    }
}
