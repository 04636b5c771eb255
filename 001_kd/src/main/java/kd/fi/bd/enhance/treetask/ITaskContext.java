package kd.fi.bd.enhance.treetask;

import java.io.Serializable;

import kd.fi.bd.util.BiTreeNode;

/**
 * 任务指令上下文
 *  D      指令执行期所需数据结构
 *  V      任务结果
 */
public interface ITaskContext<D, V extends ITaskResult> extends Serializable {
    /**
     * 指令数据
     */
    D getData();

    <T extends ITaskContext<D, V>> void bindNode(BiTreeNode<String, T> node);

    <T extends ITaskContext<D, V>> BiTreeNode<String, T> getBindNode();

    /**
     * 指令执行的结果
     * 当ct没有执行时  返回null
     * 当ct已经被执行  返回结果对象
     */
    V getExecutionResult();

    /**
     * 设置执行结果
     * */
    void setExecutionResult(V result);
}
