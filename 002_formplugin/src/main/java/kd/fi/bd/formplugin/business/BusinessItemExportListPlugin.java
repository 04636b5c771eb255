/*
 * On list export, fills each exported business item's parameter entry from bd_busitemrelparam. It
 * also fills the item's bill-type entry with every enabled er_billtype, marking those linked to
 * the item through bd_businessitembill. Rows are added with addNew and given ids counted up from a
 * random 11 to 18 digit start.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导出业务项时填充参数分录和单据类型分录
 **/
public class BusinessItemExportListPlugin  extends AbstractListPlugin {

    public final static Random random = new Random();

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryValues = e.getQueryValues();
        if(queryValues.length==0){
            return;
        }
        for (DynamicObject queryValue : queryValues) {
            // 位数限制在18位以内，保证能转换为long
            int numberOfDigits = random.nextInt(8)+11;
            if(queryValue.containsProperty("paramentry")){
                //业务项参数集合
                DynamicObject[] relatedParams = BusinessDataServiceHelper.load("bd_busitemrelparam", "paramid,value", new QFilter[]{new QFilter("businessitem.id", "=", queryValue.getPkValue())});
                DynamicObjectCollection paramentryEntity = queryValue.getDynamicObjectCollection("paramentry");
                // Each entry gets its own random start, and each row takes the next id after it.
                // Ids are unique within an entry but not guaranteed across items.
                Long entryId = Long.valueOf(generateRandomNumber(numberOfDigits));
                for(DynamicObject relatedParam:relatedParams){
                    DynamicObject row = paramentryEntity.addNew();
                    row.set("id", entryId++);
                    row.set("paramnumber", relatedParam.getDynamicObject("paramid"));
                    row.set("paramvalue", relatedParam.getString("value"));
                }
            }
            if(queryValue.containsProperty("billtypeentry")){
                //单据类型集合
                DynamicObject[] allBillTypes = BusinessDataServiceHelper.load("er_billtype", "id,number,name", new QFilter("enable","=",true).toArray());
                //业务项关联的单据类型
                DynamicObject[] relatedBillType = BusinessDataServiceHelper.load("bd_businessitembill", "billtype.id", new QFilter[]{new QFilter("businessitem.id", "=", queryValue.getPkValue())});
                // Primary keys of the bill types linked to this item, used as the membership test
                // for the split below.
                Set<Object> relatedBillTypePks =Stream.of(relatedBillType).map(v->v.getDynamicObject("billtype").getPkValue()).collect(Collectors.toSet());
                List<Object> seletePk  = new ArrayList<Object>(10);
                List<Object> unSeletePk  = new ArrayList<Object>(10);
                for(DynamicObject billType:allBillTypes){
                    if(relatedBillTypePks.contains(billType.getPkValue())){
                        seletePk.add(billType);
                    }else{
                        unSeletePk.add(billType);
                    }
                }
                // Linked types are placed first, and select_len marks where they end. For example,
                // with 5 enabled types of which 2 are linked, rows 0–1 get setrelate true and rows
                // 2–4 get false.
                int select_len = seletePk.size();
                seletePk.addAll(unSeletePk);


                DynamicObjectCollection billentryEntity = queryValue.getDynamicObjectCollection("billtypeentry");
                Long entryId = Long.valueOf(generateRandomNumber(numberOfDigits));
                for(int i=0;i<seletePk.size();i++){
                    DynamicObject row = billentryEntity.addNew();
                    row.set("id", entryId++);
                    row.set("billtype", seletePk.get(i));
                    row.set("setrelate", false);
                    if(i<select_len){
                        row.set("setrelate", true);
                    }
                }
            }
        }
    }


    /**
     * Builds a numeric string of exactly the given length whose first digit is 1–9, so it never
     * starts with zero.
     */
    private static String generateRandomNumber(int digits) {
        StringBuilder number = new StringBuilder();

        // 生成第一个数字，确保它是非零的
        number.append(randomDigit(1, 9, random));

        // 生成剩余的数字
        for (int i = 1; i < digits; i++) {
            number.append(randomDigit(0, 9, random));
        }

        return number.toString();
    }

    private static int randomDigit(int min, int max, Random random) {
        // Both bounds are inclusive. For example, with min 1 and max 9 this is nextInt(9) + 1,
        // giving 1–9.
        return random.nextInt(max - min + 1) + min;
    }
}
