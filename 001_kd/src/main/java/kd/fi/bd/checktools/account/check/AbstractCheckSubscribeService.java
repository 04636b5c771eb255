/*
 * Template base for one check: check() runs the subclass's process() and, whether it returns or
 * throws, writes the context's remaining buffered results through endTaskExecutionResultWrite.
 * Subclasses therefore only add results to the shared ControlCheckCtx.
 */
package kd.fi.bd.checktools.account.check;

import kd.bos.db.DBRoute;

/**
 * 基于模版方法的抽象订阅业务类
 *
 */
public abstract class AbstractCheckSubscribeService implements ICheckSubscribeService {
    protected ControlCheckCtx ctx;
    protected AccountCheckPublishSubscribe subscribePublish;
    /**
     * Same route as the one ControlCheckCtx uses to write result rows.
     */
    protected static final DBRoute DB_ROUTE = DBRoute.of("fi");

    public AbstractCheckSubscribeService(ControlCheckCtx ctx) {
        this.ctx = ctx;
        this.subscribePublish = new AccountCheckPublishSubscribe();
    }

    /**
     * 具体实现类。
     *
     * @return 检查是否成功
     */
    protected abstract boolean process();

    @Override
    public boolean check() {
        boolean process = false;
        try {
            process = process();
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.endTaskExecutionResultWrite();
        }
        return process;
    }

}
