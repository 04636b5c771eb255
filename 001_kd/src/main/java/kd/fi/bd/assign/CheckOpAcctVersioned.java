/*
 * Walks the group context's OrgAcctParent map. It passes over entries already marked as not
 * needing handling and entries without a parent account number, which the parent-lookup step
 * fills. Neither branch changes an entry, and the method logs start and end and always returns
 * true.
 */
package kd.fi.bd.assign;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CheckOpAcctVersioned extends AbstractAccountAssign {
    private static final Log logger = LogFactory.getLog(CheckOpAcctVersioned.class);

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process start");
        AccountAssigner accountAssigner = accountAssignEvent.getAccountAssigner();
        OrgSingleAssignCtx ctx = accountAssigner.getCtx();
        OrgSingleAssignCtx pCtx = accountAssigner.getpCtx();
        //组级参数
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        //总级参数
        pCtx.getOapopMap();


        for (Map.Entry<String, OrgAcctParent> oapopEntry : oapopMap.entrySet()) {
            OrgAcctParent oapop = oapopEntry.getValue();
            //如果该参数不需要处理，则跳过该参数
            if (!oapop.isNeedDeal()) {
                continue;
            }
            //获取该参数自己的科目编码
            String pNumber = oapopEntry.getKey();
            String pAcctNum = oapop.getpAcctNum();

            // Entries whose parent lookup filled in no number are passed over here.
            if (StringUtils.isEmpty(pAcctNum)) {
                //上级科目为空则跳过该子参数
                continue;
            }

        }

        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process end");
        return true;
    }
}
