/*
 * Starts a check run: handle first empties or creates the t_bd_accountcheckrs result table, then
 * publishes the checks through its own AccountCheckPublishSubscribe. The table step must come
 * first because the context inserts result rows into that table while checks run. Any exception is
 * logged and, when a view is present, its text is put in the page cache under msg. The mark key is
 * set to finish in every case.
 */
package kd.fi.bd.checktools.account.check;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 入口类，触发检查前的准备工作。
 *
 */
public class CheckHandle implements ICheckPulishService {
    private Log logger = LogFactory.getLog(CheckHandle.class);
    private ControlCheckCtx ctx;
    private AccountCheckPublishSubscribe subscribePublish;


    public CheckHandle(ControlCheckCtx ctx) {
        this.ctx = ctx;
        this.subscribePublish = new AccountCheckPublishSubscribe();
    }

    /**
     * 业务入口
     */
    public void handle() {
        try {
            // 1、准备环境（如创建存放结果表）
            createRstTable(); // 创建结果表
            //  2、发布消息
            check();

        } catch (Exception e) {
            // Errors are not rethrown, so callers learn of a failure only through the log or the
            // msg cache entry.
            logger.info("check_begin error:" + e.getMessage(), e);
            if (ctx.getView() != null) {
                //将异常信息返回给主界面
                ctx.getView().getPageCache().put("msg", e.toString());
            }
        } finally {
            if (ctx.getView() != null) {
                //任务完成标志 finish
                ctx.getView().getPageCache().put("mark", "finish");
            }

        }


    }

    /**
     * 触发检查
     */
    @Override
    public void check() {
        // 开始检查，push业务检查。
        subscribePublish.publishCheck(ctx);
    }

    private void createRstTable() {
        boolean exitsTable = DB.exitsTable(DBRoute.of("fi"), "t_bd_accountcheckrs");
        // An existing table is truncated so rows from an earlier run do not mix with this one; the
        // seven columns created below match the insert in ControlCheckCtx.
        if (exitsTable) {
            // 清表
            StringBuilder createTbSql = new StringBuilder();
            createTbSql.append("truncate table t_bd_accountcheckrs ");
            DB.execute(DBRoute.of("fi"), createTbSql.toString());
        } else {
            StringBuilder createTbSql = new StringBuilder();
            createTbSql.append("CREATE TABLE t_bd_accountcheckrs( ")
                    .append(" FID BIGINT DEFAULT 0 NOT NULL primary key, ")
                    .append(" forgid bigint DEFAULT 0 not null, ")
                    .append(" forgname varchar(255) DEFAULT(' ') not null, ")
                    .append(" faccountnumber varchar(255) DEFAULT(' ') not null, ")
                    .append(" fresult varchar(40) DEFAULT(' ') not null, ")
                    .append(" fdesc varchar(500) DEFAULT(' ') not null, ")
                    .append(" ftype varchar(80) DEFAULT(' ') not null ").append(")");
            DB.execute(DBRoute.of("fi"), createTbSql.toString());
        }
    }

    /**
     * 备份相关信息，暂未实现
     */
    public void backup() {

    }

}
