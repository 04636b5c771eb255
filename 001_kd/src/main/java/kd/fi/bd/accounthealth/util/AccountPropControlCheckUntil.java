/*
 * Rules for repairing account properties. repairPropControlCheck compares a child account's
 * properties with its parent's, returns the type codes that need repair, and adds their display
 * names to a set supplied by the caller. disableRepairPropCheck returns the message for the first
 * property type in a list that cannot be repaired from the current page.
 */
package kd.fi.bd.accounthealth.util;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.accounthealth.vo.AccPropInfo;
import kd.fi.bd.enums.AccountPropDetail;

public class AccountPropControlCheckUntil {
    /**
     * 科目属性继承校验
     *
     * @param accPropInfo 当前科目属性
     * @param parentAccPropInfo 上级科目属性
     * @param repairPropNames 收集需要修复的属性名称
     * @return 需要修复的属性类型
     */
    public static Set<String> repairPropControlCheck(AccPropInfo accPropInfo, AccPropInfo parentAccPropInfo, Set<String> repairPropNames) {
        // Only type codes are returned; display names go into the caller's repairPropNames, so one
        // set can collect names across many accounts.
        Set<String> needRepairProps = new HashSet<String>(8);
        // 【必须】，业务规则：没有管控项不需要继承
        if (!"nocontrol".equals(parentAccPropInfo.getAccRualDirection()) && !parentAccPropInfo.getAccRualDirection().equals(accPropInfo.getAccRualDirection())) {
            needRepairProps.add(AccountPropDetail.ACC_RUAL_DIRECTION.getType());
            repairPropNames.add(AccountPropDetail.ACC_RUAL_DIRECTION.getName());
        }
        // 【必须】，上级不允许增行，就需要同步下级增行
        if (!parentAccPropInfo.getAllowca() && accPropInfo.getAllowca()) {
            needRepairProps.add(AccountPropDetail.ALLOW_ADD.getType());
            repairPropNames.add(AccountPropDetail.ALLOW_ADD.getName());
        }
        // 【必须】，上级不允许手工填写，就需要同步 下级手工填写
        if (!parentAccPropInfo.getManual() && accPropInfo.getManual()) {
            needRepairProps.add(AccountPropDetail.MANUAL.getType());
            repairPropNames.add(AccountPropDetail.MANUAL.getName());
        }
        // 开票提醒
        // 在上级科目挂接了一个属性，那么一定要考虑挂接给下级
        if (parentAccPropInfo.getAcNotice() && !accPropInfo.getAcNotice()) {
            needRepairProps.add(AccountPropDetail.AC_NOTICE.getType());
            repairPropNames.add(AccountPropDetail.AC_NOTICE.getName());
        }
        // 外币核算
        // 在上级科目挂接了一个属性，那么一定要考虑挂接给下级
        if (parentAccPropInfo.getChangeCurrency() && !accPropInfo.getChangeCurrency()) {
            needRepairProps.add(AccountPropDetail.CHANGE_CURRENCY.getType());
            repairPropNames.add(AccountPropDetail.CHANGE_CURRENCY.getName());
        }
        // 是否需要日记账
        // 在上级科目挂接了一个属性，那么一定要考虑挂接给下级
        if (parentAccPropInfo.getJournal() && !accPropInfo.getJournal()) {
            needRepairProps.add(AccountPropDetail.JOURNAL.getType());
            repairPropNames.add(AccountPropDetail.JOURNAL.getName());
        }
        return needRepairProps;
    }

    /**
     * 禁用状态下修改属性符合性校验
     *
     * @param detailcategorys 要修改的属性类型
     * @return 不支持修改时的提示信息
     */
    public static Optional<String> disableRepairPropCheck(List<String> detailcategorys) {
        // List order decides which message is returned, and within each element control level is
        // checked first, then currency, then cash types; an empty list gives Optional.empty().
        for (String detailProp : detailcategorys) {
            if (detailProp.equals(AccountPropDetail.CONTROL_LEVEL.getType())) {
                return Optional.of(ResManager.loadKDString("控制级次请根据业务规则进行修改，当前页面不支持修改。", "AccountPropControlCheckUntil_0", "fi-bd-common"));
            }
            if (detailProp.equals(AccountPropDetail.CURRENCY.getType())) {
                return Optional.of(ResManager.loadKDString("币种属性请根据业务规则考虑是否放宽上级科目的币种核算范围，并对上级科目手工进行修改或版本化，当前页面不支持修改。", "AccountPropControlCheckUntil_1", "fi-bd-common"));
            }
            if (AccountPropDetail.isCashPropType(detailProp)) {
                return Optional.of(ResManager.loadKDString("“现金类属性”无法直接修改，请联系系统管理员。", "AccountPropControlCheckUntil_2", "fi-bd-common"));
            }
        }
        return Optional.empty();
    }

}
