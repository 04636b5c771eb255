/*
 * Plugs accounts into the shared task-tree builder: for each account node and organization node it
 * creates an AccountContext holding that pair and the caller's shared adding context.
 */
package kd.fi.bd.enhance.treetask;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.OrgVO;

/**
 * @description: 科目加辅助核算任务适配器
 */
public class AccountAddingAssistAdapter
    extends AddingAssistAdapter<AccountContext, AccountVO, AssistAddingContext> {

    @Override
    protected AccountContext getTaskContext(BiTreeNode<String, AccountVO> node,
        BiTreeNode<Long, OrgVO> x, AssistAddingContext ct) {
        return new AccountContext(ct, Tuple.create(node, x));
    }
}
