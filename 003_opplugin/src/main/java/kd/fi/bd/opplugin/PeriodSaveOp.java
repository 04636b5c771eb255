/*
 * Save operation for accounting periods. It registers a validator that receives this plugin, and
 * it offers processPeriodEntry, which sets each detail row's id from the period type, year, period
 * number and adjustment flag.
 */
package kd.fi.bd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.bd.util.PeriodUtil;

/**
 * 会计期间保存操作
 */
public class PeriodSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PeriodSaveOpValidator(this));
    }

    /**
     * 处理会计期间明细：每条分录的id按期间类型、年度、期数、调整期标识生成标准期间id
     */
    void processPeriodEntry(DynamicObject dyo) {
        long typeId = dyo.getLong("group_id");
        int periodYear = dyo.getInt(PeriodUtil.PERIOD_YEAR);
        for (DynamicObject row : dyo.getDynamicObjectCollection(PeriodUtil.PERIOD_ENTRY)) {
            long pkid = PeriodUtil.getPkId(typeId, periodYear,
                    Integer.parseInt(row.get(PeriodUtil.PERIOD_NUMBER).toString()),
                    row.getBoolean(PeriodUtil.PERIOD_ISADJUSTPERIOD));
            // Any id the row already had is overwritten by the generated one.
            row.set("id", pkid);
        }
    }
}
