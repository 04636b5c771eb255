package kd.fi.bd.business.service.mulcur;

import kd.fi.bd.business.service.mulcur.enums.MulLocalMeta;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * <p>
 * 本位币扩展元数据调整执行接口
 */
public interface IMulLocalMetaDeployer {

    MulLocalMeta getMeta();

    /**
     * 本位币扩展元数据调整
     * @param configs 本位币扩展配置
     */
    void deploy(LocalCurrencyConfigVO[] configs);

    /**
     * 执行异步约束 DDL
     * @param configs 本位币扩展配置
     */
    void asyncCheckDDL(LocalCurrencyConfigVO[] configs);

    /**
     * Both deployers shown always return false, so callers cannot use this to skip a deploy that
     * has already run.
     */
    boolean isDeployed(LocalCurrencyConfigVO[] configs);
}
