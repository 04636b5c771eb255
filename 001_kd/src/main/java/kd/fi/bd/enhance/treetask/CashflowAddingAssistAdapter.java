/*
 * Plugs cash flow items into the shared task-tree builder: for each item node and organization
 * node it creates a CfitemContext holding that pair and the caller's shared adding context.
 */
package kd.fi.bd.enhance.treetask;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/**
 * 现金流量项目加辅助核算任务适配器
 */
public class CashflowAddingAssistAdapter
    extends AddingAssistAdapter<CfitemContext, CashflowItemVo, CfitemAssistAddingContext> {

    @Override
    protected CfitemContext getTaskContext(BiTreeNode<String, CashflowItemVo> node,
        BiTreeNode<Long, OrgVO> x, CfitemAssistAddingContext ct) {
        return new CfitemContext(ct, Tuple.create(node, x));
    }
}
