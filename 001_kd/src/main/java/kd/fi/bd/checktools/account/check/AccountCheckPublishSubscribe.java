/*
 * Turns the check type held by the context into an ordered list of check services and runs them
 * one after another. publishCheck adds a service for each flag contained in the type's value, in
 * the fixed order of the if-blocks below. It then calls receiveCheck, which stops at the first
 * service whose check returns false. Every service receives the same ControlCheckCtx, so they
 * share its result buffer and org caches.
 */
package kd.fi.bd.checktools.account.check;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.checktools.account.check.checkprop.AccountPropChecker;
import kd.fi.bd.checktools.account.check.service.AsstCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.AsstRepeatCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.BizAccountCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.CheckAccAssignRelationShipServiceImpl;
import kd.fi.bd.checktools.account.check.service.CheckAccUseAndExcDataServiceImpl;
import kd.fi.bd.checktools.account.check.service.FirstLevelSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.JournalCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.LeafCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.LongNumberCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.RelationIncompleteCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.RepeatAccountCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.SubordinateHaveButNotSuperiorImpl;
import kd.fi.bd.checktools.account.check.service.UseRangeExcCheckSubscribeServiceImpl;
import kd.fi.bd.checktools.account.check.service.VersionDateCheckSubscribeServiceImpl;

/**
 * 发布订阅实现类
 *
 */
public class AccountCheckPublishSubscribe {
    /**
     * Only ever added to, so a second publishCheck on the same instance runs the services from the
     * first call again before the new ones.
     */
    private List<ICheckSubscribeService> subscribers = new ArrayList<>(10);

    public void publishCheck(ControlCheckCtx ctx) {
        // The context holds one AccountCheckType, so this is either a single flag, which selects
        // just its own service, or ALL's 1887, which selects nine services; for example
        // VERSION_DATE gives 64 and adds only VersionDateCheckSubscribeServiceImpl.
        int checkType = ctx.getCheckType().getValue();
        // 是否执行业务检查
        if (AccountCheckType.BIZ_CHECK.isIn(checkType)) {
            // The order of these blocks, not the bit order, decides which check runs first: with
            // ALL, LeafCheckSubscribeServiceImpl (flag 2) runs before
            // AsstCheckSubscribeServiceImpl (flag 1), and BIZ_CHECK is skipped since 1887 & 32 is
            // 0.
            subscribers.add(new BizAccountCheckSubscribeServiceImpl(ctx));
        }
        // 是否执行 版本检查
        if (AccountCheckType.VERSION_DATE.isIn(checkType)) {
            subscribers.add(new VersionDateCheckSubscribeServiceImpl(ctx));
        }
        // 是否执行 上下级是否末级检查
        if (AccountCheckType.HIGHER_AND_LOWER_ISLEAF.isIn(checkType)) {
            subscribers.add(new LeafCheckSubscribeServiceImpl(ctx));
        }
        // 是否 检查科目编码或名称长度
        if (AccountCheckType.LONG_NUMBER_NAME.isIn(checkType)) {
            subscribers.add(new LongNumberCheckSubscribeServiceImpl(ctx));
        }
        // 是否 检查重复的科目
        if (AccountCheckType.REPEAT.isIn(checkType)) {
            subscribers.add(new RepeatAccountCheckSubscribeServiceImpl(ctx));
        }
        // 是否 缺少上下级科目关系
        if (AccountCheckType.DEFECT_REL.isIn(checkType)) {
            subscribers.add(new RelationIncompleteCheckSubscribeServiceImpl(ctx));
        }
        // 是否检查辅助核算项错误
        if (AccountCheckType.ASST.isIn(checkType)) {
            subscribers.add(new AsstCheckSubscribeServiceImpl(ctx));
        }
        //是否检查会计科目属性错误
        if (AccountCheckType.CHECK_PROP.isIn(checkType)) {
            subscribers.add(new AccountPropChecker(ctx));
        }
        //是否检查存在已分配组织的一级科目
        if (AccountCheckType.CHECK_FIRST_LEVEL_ACC.isIn(checkType)) {
            subscribers.add(new FirstLevelSubscribeServiceImpl(ctx));
        }
        //是否检查分录重复
        if (AccountCheckType.CHECK_JOURNAL.isIn(checkType)) {
            subscribers.add(new JournalCheckSubscribeServiceImpl(ctx));
        }
        //业务核算组织使用范围是否可以使用
        if (AccountCheckType.CHECK_USERANGE_EXC.isIn(checkType)) {
            subscribers.add(new UseRangeExcCheckSubscribeServiceImpl(ctx));
        }
        //是否核算辅助项存在重复核算项
        if (AccountCheckType.ASST_REPEAT.isIn(checkType)) {
            subscribers.add(new AsstRepeatCheckSubscribeServiceImpl(ctx));
        }
        //是否现有会计账簿与企业账簿分配关系异常
        if (AccountCheckType.CHECK_ASSIGN.isIn(checkType)) {
            subscribers.add(new CheckAccAssignRelationShipServiceImpl(ctx));
        }
        //分配范围与可引用或可使用组织异常
        if (AccountCheckType.CHECK_USE_EXC.isIn(checkType)) {
            subscribers.add(new CheckAccUseAndExcDataServiceImpl(ctx));
        }
        //下级有但上级没有
        if (AccountCheckType.SUBORDINATE_HAVE_BUT_NOT_SUPERIORIMPL.isIn(checkType)) {
            subscribers.add(new SubordinateHaveButNotSuperiorImpl(ctx));
        }
        // Runs the checks in this thread; an exception from any of them leaves publishCheck and
        // the rest are not run.
        receiveCheck();
    }

    private void receiveCheck() {
        for (ICheckSubscribeService subscriber : subscribers) {
            // 依次执行检查
            boolean isCheckSuccess = subscriber.check();
            // 检查失败直接跳出
            if (!isCheckSuccess) {
                // A false result ends the run here without raising an error, so the void
                // publishCheck gives the caller no sign that later checks were skipped.
                return;
            }
        }
    }
}
