package kd.fi.bd.assign.unassign;

/**
 * Description: 取消分配点处理接口
 *
 */
public interface IUnAssign {
    /**
     * Description: 设置责任链中的下一个处理者
     * 
     * @param nextUnAssign
     * @return
     */
    IUnAssign setNextUnAssign(IUnAssign nextUnAssign);

    /**
     * Description: 执行取消分配处理
     * 
     * @param event
     */
    void excute(UnAssignEvent event);

}
