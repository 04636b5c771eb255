/*
 * After a bill import, rebuilds a business item's parameter relations and bill type relations from
 * the imported entry rows. afterImportData resolves the item's primary key, then runs the
 * parameter path and the bill type path in turn. Each path collects numbers from the source rows,
 * loads the matching records by number, deletes the item's existing relation rows and saves new
 * ones. Deleting first means old relations are replaced rather than duplicated. The bill type path
 * also writes the joined bill type names into the relbilltype field of the model.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class BusinessItemImportBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        Map<String, Object> sourceData = e.getSourceData();
        Object busItemPk = null;
        // An id key that is present but null is not backed by the model value, so the method then
        // returns without doing anything.
        if (sourceData.containsKey("id")) {
            busItemPk = sourceData.get("id");
        } else {
            // 导入数据中没有id时，取模型上的id
            busItemPk = this.getModel().getValue("id");
        }

        // Without a key the relation rows cannot be tied to an item, so neither path runs.
        if (null == busItemPk) {
            return;
        }
        // 参数
        List<Map<String, Object>> importRelatedParams = (List<Map<String, Object>>) sourceData.get("paramentry");
        this.bizSaveRelationParam(busItemPk, importRelatedParams);

        // 单据
        List<Map<String, Object>> importRelatedBill = (List<Map<String, Object>>) sourceData.get("billtypeentry");
        this.bizSaveBillRelation(busItemPk, importRelatedBill);
    }

    private void bizSaveRelationParam(Object busItemPk, List<Map<String, Object>> importRelatedParams) {
        // A missing or empty paramentry returns before any delete, so the existing parameter
        // relations stay untouched.
        if (CollectionUtils.isEmpty(importRelatedParams)) {
            return;
        }
        List<String> paramNumbers = new ArrayList<>(importRelatedParams.size());
        // The first pass only gathers numbers, from rows whose paramnumber map holds a non-empty
        // number, so that they can be resolved in a single query.
        for (Map<String, Object> param : importRelatedParams) {
            Map<String, Object> paramnumberMap = (Map<String, Object>) param.get("paramnumber");
            if (null != paramnumberMap && paramnumberMap.size() > 0) {
                String paramnumber = (String) paramnumberMap.get("number");
                if (StringUtils.isNotEmpty(paramnumber)) {
                    paramNumbers.add(paramnumber);
                }
            }
        }
        // Numbers that match no bd_businessitemparam record are dropped without notice in the
        // second pass.
        DynamicObject[] relatedParamDts = BusinessDataServiceHelper.load("bd_businessitemparam", "number",
            new QFilter[]{new QFilter("number", "in", paramNumbers)});

        Map<String, Object> relatedParamNumToPk = new HashMap<>(relatedParamDts.length);
        for (DynamicObject relatedParamDt : relatedParamDts) {
            relatedParamNumToPk.put(relatedParamDt.getString("number"), relatedParamDt.getPkValue());
        }

        List<Map<String, Object>> relatedParams = new ArrayList<>(importRelatedParams.size());
        // The second pass keeps the source order and pairs each resolved pk with its own row's
        // paramvalue. For example, rows A=1, B=2, A=3 with A and B both found give three maps, so
        // a repeated number yields repeated relation rows.
        for (Map<String, Object> param : importRelatedParams) {
            Map<String, Object> paramnumberMap = (Map<String, Object>) param.get("paramnumber");
            if (null != paramnumberMap && paramnumberMap.size() > 0) {
                String paramnumber = (String) paramnumberMap.get("number");
                if (relatedParamNumToPk.containsKey(paramnumber)) {
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("paramId", relatedParamNumToPk.get(paramnumber));
                    map.put("paramValue", param.get("paramvalue"));
                    relatedParams.add(map);
                }
            }
        }

        // The delete runs even when nothing resolved, so an entry holding only unknown numbers
        // clears all parameter relations for the item.
        deleteRelationParam(new Object[]{busItemPk});
        int len = relatedParams == null ? 0 : relatedParams.size();
        if (len > 0) {
            saveRelationParam(new Object[]{busItemPk}, relatedParams);
        }
    }

    private void bizSaveBillRelation(Object busItemPk, List<Map<String, Object>> importRelatedBill) {
        if (CollectionUtils.isEmpty(importRelatedBill)) {
            return;
        }
        List<String> billNumber = new ArrayList(importRelatedBill.size());
        for (Map<String, Object> param : importRelatedBill) {
            // 只处理勾选了【关联】的行
            if (param.containsKey("setrelate") && (Boolean) param.get("setrelate")) {
                Map<String, Object> billtypeMap = (Map<String, Object>) param.get("billtype");
                if (null != billtypeMap && billtypeMap.size() > 0) {
                    String billnumber = (String) billtypeMap.get("number");
                    if (StringUtils.isNotEmpty(billnumber)) {
                        billNumber.add(billnumber);
                    }
                }
            }
        }

        // The pks follow the order the load returns, not the import order.
        List<Object> relatedBillTypePks = new ArrayList<>(billNumber.size());
        DynamicObject[] relatedBillDts = BusinessDataServiceHelper.load("er_billtype", "number,name",
            new QFilter[]{new QFilter("number", "in", billNumber)});
        for (DynamicObject relatedBillDt : relatedBillDts) {
            relatedBillTypePks.add(relatedBillDt.getPkValue());
        }

        // saveRelation skips an empty array, so an entry with no related rows still removes every
        // existing bill relation.
        this.deleteRelation(new Object[]{busItemPk});
        this.saveRelation(new Object[]{busItemPk}, relatedBillTypePks.toArray());

        // 汇总关联单据信息
        StringBuilder relBillTypeName = new StringBuilder();
        // When no bill type was found, relbilltype keeps its previous value instead of being
        // blanked.
        if (relatedBillDts.length > 0) {
            for (DynamicObject relatedBillDt : relatedBillDts) {
                relBillTypeName.append(relatedBillDt.getString("name")).append(';');
            }
            IDataModel model = this.getModel();
            // Each name is followed by a semicolon, and the last one is then removed. For example,
            // names Travel and Loan give "Travel;Loan".
            model.setValue("relbilltype",
                relBillTypeName.toString().length() > 0 ? relBillTypeName.deleteCharAt(relBillTypeName.length() - 1).toString() : "");
        }
    }

    /**
     * 删除参数关联
     *
     * @param busItemPks 业务项目id
     */
    private void deleteRelationParam(Object[] busItemPks) {
        // Each pk is converted through toString into a Long, so it must have a numeric string
        // form.
        for (Object busItemPk : busItemPks) {
            DeleteServiceHelper.delete("bd_busitemrelparam",
                    new QFilter[] { new QFilter("businessitem.id", "=", Long.valueOf(busItemPk.toString())) });
        }
    }

    /**
     * 保存参数关联
     *
     * @param busItemPks 业务项目id
     * @param relatedParams 参数id与参数值
     */
    private void saveRelationParam(Object[] busItemPks, List<Map<String, Object>> relatedParams) {
        if (CollectionUtils.isNotEmpty(relatedParams)) {
            List<DynamicObject> relationColl = new ArrayList();

            // Builds one row per item and parameter pair. For example, one item and three
            // parameters give three rows.
            for (Object busItemPk : busItemPks) {
                for (Map<String, Object> paramMap : relatedParams) {
                    DynamicObject busItemParam = BusinessDataServiceHelper
                        .newDynamicObject("bd_busitemrelparam");
                    busItemParam.set("businessitem", Long.valueOf(busItemPk.toString()));
                    busItemParam.set("paramid", paramMap.get("paramId"));
                    busItemParam.set("value", paramMap.get("paramValue"));

                    relationColl.add(busItemParam);
                }
            }
            // All rows are written in a single batch save.
            SaveServiceHelper.save(relationColl.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除关联
     *
     * @param busItemPks 业务项目id
     */
    private void deleteRelation(Object[] busItemPks) {
        for (Object busItemPk : busItemPks) {
            DeleteServiceHelper.delete("bd_businessitembill",
                    new QFilter[] { new QFilter("businessitem.id", "=", Long.valueOf(busItemPk.toString())) });
        }
    }

    /**
     * 保存关联
     *
     * @param busItemPks 业务项目id
     * @param billTypePks 单据类型id
     */
    private void saveRelation(Object[] busItemPks, Object[] billTypePks) {
        // With no bill types there is nothing to save, and the earlier delete is left standing.
        if (billTypePks.length > 0) {
            List<DynamicObject> relationColl = new ArrayList();

            for (Object busItemPk : busItemPks) {
                for (Object billTypePK : billTypePks) {
                    DynamicObject busItemBill = BusinessDataServiceHelper
                        .newDynamicObject("bd_businessitembill");
                    busItemBill.set("businessitem", Long.valueOf(busItemPk.toString()));
                    busItemBill.set("billtype", billTypePK);
                    // Every new row takes its creating org from the current request context and is
                    // stored with enable 1 and status A.
                    busItemBill.set("createOrg", RequestContext.get().getOrgId());
                    busItemBill.set("enable", 1);
                    busItemBill.set("status", "A");

                    relationColl.add(busItemBill);
                }
            }
            SaveServiceHelper.save(relationColl.toArray(new DynamicObject[0]));
        }
    }
}
