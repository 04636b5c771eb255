/*
 * Compares each entry of the group context's OrgAcctParent map that is still marked for handling
 * with the parent context's entry of the same account number. When both exist but carry different
 * account master ids, they are treated as two different base accounts and the group entry is
 * marked as not needing further handling. Entries missing from the parent map, or with equal ids,
 * are left alone, and later checks skip the marked entries. It returns true on every path.
 */
package kd.fi.bd.assign;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 检查相同号码的科目是否是同一个，如果不是则不再处理
 */
public class CheckOorgCreateSameAcctByNum extends AbstractAccountAssign {
    private static final Log logger = LogFactory.getLog(CheckOorgCreateSameAcctByNum.class);

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process start");
        AccountAssigner accountAssigner = accountAssignEvent.getAccountAssigner();
        OrgSingleAssignCtx ctx = accountAssigner.getCtx();
        OrgSingleAssignCtx pCtx = accountAssigner.getpCtx();
        //组级参数
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        //总级参数
        Map<String, OrgAcctParent> pctxOapopMap = pCtx.getOapopMap();


//        对比总组级参数(AcctountMasterId),如果不同 判断为是两个不同的基础科目 应当停止
        //遍历oapopMap,查询每个科目是否在pctxOapopMap中存在,如存在，判断其id是否相同，如果不同则设置不需要继续处理
        for (Map.Entry<String, OrgAcctParent> oapopEntry : oapopMap.entrySet()) {
            OrgAcctParent oapop = oapopEntry.getValue();
            //如果该参数不需要处理，则跳过该参数
            if (!oapop.isNeedDeal()) {
                continue;
            }
            //获取该参数自己的科目编码
            String currentOrgAcctNum = oapopEntry.getKey();
            //获取该参数自身的科目基础资料id
            Long opOrgAcctMasterId = oapopEntry.getValue().getAcctMasterId();
            //如果总参数中包含该编码
            if (pctxOapopMap.containsKey(currentOrgAcctNum)) {
                OrgAcctParent pctxOapop = pctxOapopMap.get(currentOrgAcctNum);
                //获取总参数中该科目的基础资料id
                Long popOrgAcctMasterId = pctxOapop.getAcctMasterId();
                //如果这两个id相等，则继续处理，如果不相等，则不再处理该科目
                if (opOrgAcctMasterId.compareTo(popOrgAcctMasterId) != 0) {
                    // Only ever clears the flag; nothing in this step sets it back to true.
                    oapop.setNeedDeal(false);
                }
            }

        }
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process end");
        return true;

    }
}
