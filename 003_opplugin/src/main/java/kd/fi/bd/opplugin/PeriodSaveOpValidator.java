/*
 * Validates saves of an accounting period outline that already exists in the database, blocking
 * changes that would affect stored periods that are referenced. Assigning the data entities first
 * runs the owner's processPeriodEntry on each entity. validate then rebuilds the expected period
 * ids from the entry rows and loads the stored periods. If the year changed it checks references
 * for all stored periods, otherwise only for each stored period absent from the entries.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;

class PeriodSaveOpValidator extends AbstractValidator {
    final PeriodSaveOp owner;

    PeriodSaveOpValidator(PeriodSaveOp owner) {
        this.owner = owner;
    }


    @Override
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        super.setDataEntities(dataEntities);
        //处理会计期间明细
        Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).forEach(owner::processPeriodEntry);
    }

    @SuppressWarnings("unchecked")
    public void validate() {
        Map<Object, String> periodsMapDB = new HashMap<>();
        List periodIds = new ArrayList<>();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            //只针对已存在于数据库的会计期间生效
            if (!dyo.getDataEntityState().getFromDatabase()) {
                // Outlines not loaded from the database have no stored periods to check, so they
                // are skipped.
                continue;
            }
            Object pkvalue = dyo.getPkValue();
            int periodYear = dyo.getInt("periodyear");
            int periodYearDB = 0;

            // The map and list are reused across entities and cleared for each one.
            periodsMapDB.clear();
            DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");
            periodIds.clear();

            //将前台输入的会计期间id存入list,用于与数据库中的对比
            long typeId = dyo.getLong("group_id");
            for (DynamicObject row : entry) {
                // The id is computed by PeriodUtil.getPkId from group, year, period number and
                // adjustment flag so it can be compared with stored ids; both are Long, which the
                // later contains check relies on.
                long pkid = PeriodUtil.getPkId(typeId, periodYear, Integer.parseInt(row.get("periodnumber").toString()),
                        row.getBoolean("isadjustperiod"));
                periodIds.add(pkid);
            }
            //查询数据库中当前会计年度及其下的期间
            DataSet periodsDB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                    "id,periodyear,name", new QFilter("periodoutline", "=", Long.parseLong(String.valueOf(pkvalue))).toArray(), "id");
            try {
                while (periodsDB.hasNext()) {
                    Row row = periodsDB.next();
                    //数据库中年度
                    periodYearDB = row.getInteger("periodyear");
                    periodsMapDB.put(row.getLong("id"), row.getString("name"));
                }
            } finally {
                if (periodsDB != null) {
                    periodsDB.close();
                }
            }

            Set<Object> periodIdsDB = periodsMapDB.keySet();//数据库期间id存入set
            //年度修改
            if (periodYearDB != periodYear) {
                // All stored periods are checked together, and a single error names the stored
                // year and the referencing result.
                String refResult = PeriodUtil.isReferenced(new ArrayList<>(periodIdsDB), "bd_period");
                if (!refResult.isEmpty()) {
                    addMessage(dataEntity, String.format(
                            ResManager.loadKDString("会计年度“%1$s”年，已被期间“%2$s”引用，无法修改。", "PeriodSaveOp_0",
                                    "fi-bd-opplugin"),
                            periodYearDB, refResult), ErrorLevel.Error);
                }
            } else {
                for (Map.Entry<Object, String> periodsEntry : periodsMapDB.entrySet()) {
                    Object periodIdDB = periodsEntry.getKey();//期间在数据库中的id
                    String value = periodsEntry.getValue();
                    // A stored period matched by no computed entry id counts as removed and is
                    // checked on its own, giving one error per referenced removed period, with its
                    // name filling the first two placeholders.
                    if (!periodIds.contains(periodIdDB)) {   //如果不包含，则说明该期间被删除
                        List<Object> oneList = new ArrayList<>();
                        oneList.add(periodIdDB);
                        String refResult = PeriodUtil.isReferenced(oneList, "bd_period");
                        if (!refResult.isEmpty()) {
                            addMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "无法从期间明细分录中删除“%1$s”期，%2$s已被%3$s引用。", "PeriodSaveOp_2",
                                    "fi-bd-opplugin"), value, value, refResult),
                                    ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }
}
