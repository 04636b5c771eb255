/*
 * Enumerates the kinds of operation on an account, each bound to a fixed int code from 0 to 8.
 * getDesc turns a constant into localized text loaded from the "fi-bd-common" resources.
 */
package kd.fi.bd.consts;

import kd.bos.dataentity.resource.ResManager;

public enum AccountOperationType {
    ADD(0), // 新增
    EDIT(1), // 修改
    DELETE(2), // 删除
    PERSONAL(3), // 个性化
    VERSION(4), // 版本化
    VERSION_DELETE(5), // 删除版本化
    VERSION_ADD_ASSIST(6), // 版本化新增核算维度
    ASSIGN(7), // 分配
    UNASSIGN(8), // 反分配
    ;

    /**
     * Code given by each constant. getValue and getDesc read this code rather than ordinal(), so
     * reordering the constants leaves the codes unchanged.
     */
    private int value;

    AccountOperationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public String getDesc() {
        // Switches on the stored code. Resource ids are one higher than the code, e.g. EDIT (1)
        // loads "AccountOperationType_2". Any code outside 0 to 8 returns null.
        switch (this.value) {
            case 0:
                return ResManager.loadKDString("新增", "AccountOperationType_1", "fi-bd-common");
            case 1:
                return ResManager.loadKDString("修改", "AccountOperationType_2", "fi-bd-common");
            case 2:
                return ResManager.loadKDString("删除", "AccountOperationType_3", "fi-bd-common");
            case 3:
                return ResManager.loadKDString("个性化", "AccountOperationType_4", "fi-bd-common");
            case 4:
                return ResManager.loadKDString("版本化", "AccountOperationType_5", "fi-bd-common");
            case 5:
                return ResManager.loadKDString("删除版本化", "AccountOperationType_6", "fi-bd-common");
            case 6:
                return ResManager.loadKDString("版本化新增核算维度", "AccountOperationType_7", "fi-bd-common");
            case 7:
                return ResManager.loadKDString("分配", "AccountOperationType_8", "fi-bd-common");
            case 8:
                return ResManager.loadKDString("反分配", "AccountOperationType_9", "fi-bd-common");
            default:
                return null;
        }
    }

}
