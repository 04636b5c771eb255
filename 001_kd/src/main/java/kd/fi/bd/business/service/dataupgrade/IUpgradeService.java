package kd.fi.bd.business.service.dataupgrade;

/**
 * IUpgradeService
 *
 */
public interface IUpgradeService {
    
    /**
     * 执行任务
     * @param param
     */
    void execute(DataUpgradeParam param);
}
