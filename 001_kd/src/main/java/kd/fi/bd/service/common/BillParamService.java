/*
 * Reads two general-ledger settings through BillParamUtil, one a boolean switch and one an integer
 * type, using false and 0 as the fallback values.
 */
package kd.fi.bd.service.common;

import kd.fi.bd.util.BillParamUtil;

public class BillParamService {

    /**
     * 是否开启科目余额表查询
     * @return 是返回true，否返回false
     */
    public static boolean getEnableAcctQuery() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.balance.enableacctbalquery", false);
    }

    /**
     * 科目树模型启用类型
     * @return 启用类型，默认0
     */
    public static int getEnableAccountTreeModel() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acctreemodel.enabletype", 0);
    }
}
