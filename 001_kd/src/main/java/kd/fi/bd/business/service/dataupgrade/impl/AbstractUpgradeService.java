/*
 * Template for upgrade services: execute stores the parameter, marks the task row EXECUTING with a
 * start time, runs the subclass's doUpgrade and writes its outcome back. Both updates are plain
 * SQL on the gl route against t_bd_gl_dataupgrade, matched by fid equal to the task id.
 */
package kd.fi.bd.business.service.dataupgrade.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.dataupgrade.DataUpgradeParam;
import kd.fi.bd.business.service.dataupgrade.IUpgradeService;
import kd.fi.bd.business.service.dataupgrade.UpgradeResult;
import kd.fi.bd.business.service.dataupgrade.enums.DataUpgradeStatus;

/**
 * AbstractUpgradeService
 */
public abstract class AbstractUpgradeService implements IUpgradeService {
    
    /**
     * Set by execute; getParam returns null before that.
     */
    private DataUpgradeParam param;
    
    protected static final Log LOG = LogFactory.getLog(AbstractUpgradeService.class);
    
    @Override
    public void execute(DataUpgradeParam param) {
        // Must be set before startTask, which reads the task id from it; if doUpgrade throws,
        // doResult is skipped and the row keeps the EXECUTING status written by startTask.
        this.param = param;
        // 开始执行,更新任务状态
        startTask();
        // 执行升级
        UpgradeResult upgradeResult = this.doUpgrade();
        // 执行结果
        this.doResult(upgradeResult);
    }

    private void startTask(){
        Object[] updateParams = new Object[]{
                DataUpgradeStatus.EXECUTING.getValue(),
                new Date(),
                param.getTaskId()
        };
        DB.execute(
                DBRoute.of("gl"),
                "update t_bd_gl_dataupgrade set fstatus = ? ,flaststarttime = ? where fid = ? ",
                updateParams
        );
    }
    
    private void doResult(UpgradeResult upgradeResult){
        // On success only the status and end time change, so a result message from an earlier
        // failed run stays in the row.
        String upgradeStatus = upgradeResult.isSuccess() ?
            DataUpgradeStatus.SUCCESS.getValue() :
            DataUpgradeStatus.FAIL.getValue();
        // 升级成功
        if (upgradeResult.isSuccess()){
            Object[] updateParams = new Object[]{
                    upgradeStatus,
                    new Date(),
                    param.getTaskId()
            };
            DB.execute(
                    DBRoute.of("gl"),
                    "update t_bd_gl_dataupgrade set fstatus = ? ,flastendtime = ? where fid = ? ",
                    updateParams
            );
        }else{
            // 失败时,记录堆栈, 默认记录100个字符
            String message = upgradeResult.getMessage()
                    .substring(0, Math.min(100,upgradeResult.getMessage().length()));
            // Example: a 250-character message keeps characters 0 to 99, while a 40-character one
            // is stored whole; the current request id goes into ftraceid.
            Object[] updateParams = new Object[]{
                    upgradeStatus,
                    new Date(),
                    message,
                    RequestContext.get().getRequestId(),
                    param.getTaskId()
            };
            DB.execute(
                    DBRoute.of("gl"),
                    "update t_bd_gl_dataupgrade set fstatus = ? ,flastendtime = ?,fresultmessage=?,ftraceid=? where fid = ? ",
                    updateParams
            );
        }
    }
    
    /**
     * 执行升级任务
     * @return
     */
    protected abstract UpgradeResult doUpgrade();

    /**
     * Subclasses read the service name through this during doUpgrade.
     */
    public DataUpgradeParam getParam() {
        return param;
    }
}
