/*
 * Merges the parent context's account-parent entries into the current organization's map, keyed by
 * account number, as one step of the assign chain. Numbers the current map lacks are cloned from
 * the parent context, flagged for handling and moved to the current use organization. Numbers
 * already present stay in place, and when both sides share the same master id they are flagged as
 * needing no handling. The current context's map is changed in place, so later steps see the
 * merged result.
 */
package kd.fi.bd.assign;

import com.google.common.base.Strings;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 已分配账号编码处理：将上级上下文中的账号编码合并到当前组织的父层级信息中
 */
public class RemoveAlreadyAssignAcctId extends AbstractAccountAssign {

    private static final Log logger = LogFactory.getLog(RemoveAlreadyAssignAcctId.class);

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process start");
        AccountAssigner accountAssigner = accountAssignEvent.getAccountAssigner();
        OrgSingleAssignCtx ctx = accountAssigner.getCtx();
        OrgSingleAssignCtx pCtx = accountAssigner.getpCtx();

        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        Map<String, OrgAcctParent> pctxOapopMap = pCtx.getOapopMap();
        for (Map.Entry<String, OrgAcctParent> pctxOapopEntry : pctxOapopMap.entrySet()) {
            String pNumber = pctxOapopEntry.getKey();
            OrgAcctParent pctxOapop = pctxOapopEntry.getValue();
            logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " pNumber : " + pNumber);
            logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " pctxOapop : " + pctxOapop);


            // A missing number gets a clone rather than the parent context's own object, so the
            // flag changes below leave the parent context's entry as it was.
            if (!oapopMap.containsKey(pNumber)) {
                logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " pNumber : " + pNumber+ "containsKey:false");
                OrgAcctParent pctxOapopClone = null;
                try {
                    pctxOapopClone = (OrgAcctParent) pctxOapop.clone();
                    pctxOapopClone.setNeedVerison(false);// 默认未更新
                    pctxOapopClone.setNeedDeal(true);// 需要处理该号码
                    pctxOapopClone.setAssign(false);// 标记父节点未分配
                    // The parent number may not be in the current map at this moment, including
                    // when it is copied later in this same loop. In that case the clone keeps the
                    // parent account id it carried over from the parent context.
                    if (!Strings.isNullOrEmpty(pctxOapopClone.getpAcctNum())) {
                        // 判断parent
                        OrgAcctParent pAcctOapop = oapopMap.get(pctxOapopClone.getpAcctNum());
                        if (null != pAcctOapop) {
                            pctxOapopClone.setpAcctId(pAcctOapop.getAcctId());
                        }
                    }
                    pctxOapopClone.setOrgId(ctx.getUseOrgid());
                    oapopMap.put(pNumber, pctxOapopClone);
                } catch (CloneNotSupportedException e) {
                    logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() +  " CloneNotSupportedException e ");
                    logger.error("clone pctxOaoap", e);
                    // A failed clone stops the whole step: it is logged and rethrown as a business
                    // exception with the cause's message appended.
                    throw new KDBizException("skfs;ldkfl;s" + e.getMessage());
                }
            } else {
                logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " pNumber : " + pNumber+ "containsKey:true");
                // 已包含该编码，主档相同时无需处理
                OrgAcctParent oapop = oapopMap.get(pNumber);
                logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() +  " oapopMap : " + oapop);
                // When the master ids differ, the existing entry keeps whatever needDeal flag it
                // already had.
                if (pctxOapop.getAcctMasterId().compareTo(oapop.getAcctMasterId()) == 0) {
                    oapop.setNeedDeal(false);
                }
            }
        }
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process end");
        // Always true, so the next step of the chain runs.
        return true;
    }

}
