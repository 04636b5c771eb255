package kd.fi.bd.util.exception;

/**
 * 错误监听器
 */
public interface IExceptionListener {
    /**
     * 出错后触发的事件 IExceptionListener 监听处理器中立刻执行的，请勿直接执行CPU负载高的事情 两阶段收集监听器
     *
     * @param exception 出错的异常对象，如果知道出错点还可以获得堆栈
     * @return 返回为true还继续报错，实现者收集错误日志后返回false不再抛出报错 强烈推荐：如果实现者判定自己无法处理，请勿选择吞下该异常
     */
    boolean onError(Throwable exception);
}
