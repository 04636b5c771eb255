package kd.fi.bd.assign;

/**
 * Description: 分配点处理接口（责任链）
 */
public interface IAccountAssign {

    /**
     * 设置责任链中的下一个处理者，返回该处理者
     */
    IAccountAssign setNextAssigner(IAccountAssign accountAssign);

    /**
     * 执行分配处理
     */
    void excute(AccountAssignEvent accountAssignEvent) throws Exception;
}
