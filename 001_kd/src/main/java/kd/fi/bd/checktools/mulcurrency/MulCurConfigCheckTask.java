/*
 * Finishes database setup for multi-currency configs that are enabled but not yet marked as
 * updated. It reads their numbers, builds a config object for each distinct number, and adds
 * constraints for all of them in one call. It then flags every loaded record as finished, saves
 * the records and clears the cached configs. It returns false only when FIDataCheckUtil.isStop()
 * reports a stop.
 */
package kd.fi.bd.checktools.mulcurrency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.mulcur.MulLocalDeployServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * 对已启用但尚未完成数据库更新的多币种配置补充约束，并标记为已完成。
 */
public class MulCurConfigCheckTask implements FIDataCheckTask {

    @Override
    public boolean execute() {
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_mulcurconfig",
                String.join(",", "number", "finishupdatedb"),
                new QFilter[]{
                        new QFilter("enable", "=", true),
                        new QFilter("finishupdatedb", "=", false) });
        // The set drops repeated numbers, so each config's constraints are added only once.
        Set<String> needUpdateConfigNumSet = new HashSet<>(8);
        for(DynamicObject dynamicObject : load) {
            needUpdateConfigNumSet.add(dynamicObject.getString("number"));
        }
        List<LocalCurrencyConfigVO> configVOList = new ArrayList<>(needUpdateConfigNumSet.size());
        for(String configNum : needUpdateConfigNumSet) {
            configVOList.add(LocalCurrencyConfigService.getCurrencyConfig(configNum));
        }
        // If this throws, the flags below are never set or saved, so the same configs are picked
        // up again on the next run.
        MulLocalDeployServiceHelper.checkAddConstraintAll(configVOList.toArray(new LocalCurrencyConfigVO[0]));
        for(DynamicObject dynamicObject : load) {
            dynamicObject.set("finishupdatedb", true);
        }
        // Records are saved only after the constraint step has returned. With no pending configs,
        // an empty array is passed.
        SaveServiceHelper.save(load);
        // The cache is cleared after the save, so later reads pick up the new finishupdatedb
        // values.
        LocalCurrencyConfigService.removeMulCurConfigCache();
        return true;
    }

}
