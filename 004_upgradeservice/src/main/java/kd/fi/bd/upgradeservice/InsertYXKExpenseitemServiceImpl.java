/*
 * Seeds 22 fixed expense items into a data center after the upgrade's SQL has run.
 * afterExecuteSqlWithResult exits early unless the license mode is 4 and the expense item query
 * finds nothing beyond three excluded ids. Otherwise it batch-inserts one row per entry of names
 * into T_ER_EXPENSEITEM, then one zh_CN row per item into T_ER_EXPENSEITEM_L. names, FIDs and
 * FPKIDS are read in parallel by index, so entry i of each describes the same item.
 */
package kd.fi.bd.upgradeservice;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class InsertYXKExpenseitemServiceImpl implements IUpgradeService {

    /**
     * Display names loaded through ResManager, so the text follows the resource bundle. Each entry
     * fills FNAME and FFULLNAME in both tables, and the array's length drives the main insert
     * loop.
     */
    String[] names = new String[]{
            ResManager.loadKDString("工资", "InsertYXKExpenseitemServiceImpl_0", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("奖金", "InsertYXKExpenseitemServiceImpl_1", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("社会保险费", "InsertYXKExpenseitemServiceImpl_2", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("商业保险费", "InsertYXKExpenseitemServiceImpl_3", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("住房公积金", "InsertYXKExpenseitemServiceImpl_4", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("职工福利费", "InsertYXKExpenseitemServiceImpl_5", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("职工教育经费", "InsertYXKExpenseitemServiceImpl_6", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("工会经费", "InsertYXKExpenseitemServiceImpl_7", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("业务招待费", "InsertYXKExpenseitemServiceImpl_8", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("固定资产折旧", "InsertYXKExpenseitemServiceImpl_9", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("无形资产摊销", "InsertYXKExpenseitemServiceImpl_10", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("党组织工作经费", "InsertYXKExpenseitemServiceImpl_11", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("佣金及手续费", "InsertYXKExpenseitemServiceImpl_12", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("咨询顾问费", "InsertYXKExpenseitemServiceImpl_13", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("差旅费", "InsertYXKExpenseitemServiceImpl_14", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("办公费", "InsertYXKExpenseitemServiceImpl_15", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("租赁费", "InsertYXKExpenseitemServiceImpl_16", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("劳务费", "InsertYXKExpenseitemServiceImpl_17", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("维修费", "InsertYXKExpenseitemServiceImpl_18", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("广告费", "InsertYXKExpenseitemServiceImpl_19", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("业务宣传费", "InsertYXKExpenseitemServiceImpl_20", "fi-bd-upgradeservice",new Object[0]),
            ResManager.loadKDString("其他", "InsertYXKExpenseitemServiceImpl_21", "fi-bd-upgradeservice",new Object[0])
    };

    /**
     * Primary keys that line up by index with names. Each value is written as both FID and
     * FMASTERID, and there must be at least as many as there are names, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    static Long[] FIDs = {
            1328324703164565504L,
            1330244140507596800L,
            1330244142109820928L,
            1330244142109821952L,
            1330244142109820929L,
            1330244142109821953L,
            1330244142109820930L,
            1330244142109821954L,
            1330244142109820931L,
            1330244142109821955L,
            1330244142109820932L,
            1330244142109821956L,
            1330244142109820933L,
            1330244142109821957L,
            1330244142109820934L,
            1330244142109821958L,
            1330244142109820935L,
            1330244142109821959L,
            1330244142109820936L,
            1330244142109821960L,
            1330244142109820937L,
            1330244142109821961L
    };

    /**
     * Keys for the T_ER_EXPENSEITEM_L rows, in the same order as FIDs. The array's length drives
     * the language loop, which also indexes names and FIDs.
     */
    static String[] FPKIDS = {
            "254VRCVBTLXT",
            "25D1D=D=LWIH",
            "25D1D=SU58CD",
            "25D1D=SU58CE",
            "25D1D=SU58CF",
            "25D1D=SU58CG",
            "25D1D=SU58CH",
            "25D1D=SU58CI",
            "25D1D=SU58CJ",
            "25D1D=SU58CK",
            "25D1D=SU58CL",
            "25D1D=SU58CM",
            "25D1D=SU58CN",
            "25D1D=SU58CO",
            "25D1D=SU58CP",
            "25D1D=SU58CQ",
            "25D1D=SU58CR",
            "25D1D=SU58CS",
            "25D1D=SU58CT",
            "25D1D=SU58CU",
            "25D1D=SU58CV",
            "25D1D=SU58CW"
    };


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String versionBefor, String dbRouteKey, String description) {

        UpgradeResult upgradeResult = new UpgradeResult();
        // The level is set before any check, so every return path carries warning, including a
        // completed insert.
        upgradeResult.setEl("warning");
        upgradeResult.setLog(ResManager.loadKDString("开始预置费用项目","InsertYXKExpenseitemServiceImpl_22", "fi-bd-upgradeservice",new Object[0]));

        int moduleType = LicenseServiceHelper.getModeType();
        if(moduleType != 4){//仅在许可模式为4时预置
            return upgradeResult;
        }

        //判断数据中心是否已存在预置数据以外的费用项目
        DynamicObjectCollection collection = QueryServiceHelper.query("er_expenseitemedit","id",
                new QFilter[]{new QFilter("id","not in",new Long[]{100007L,100100L, 743351311126277120L})});

        // Only an empty collection goes on to the inserts; any other row returns with the skip
        // message and writes nothing.
        if(collection.size() != 0){
            upgradeResult.setLog(ResManager.loadKDString("当前数据中心存在费用项目,不再预置","InsertYXKExpenseitemServiceImpl_24", "fi-bd-upgradeservice",new Object[0]));
            return upgradeResult;
        }

        // There are 43 columns and 43 placeholders, and executeBatch binds by position, so each
        // Object[] built below must follow exactly this column order.
        String insertSql =
                "INSERT INTO T_ER_EXPENSEITEM(FDISABLERID,FPICURL,FPICCOCLOR,FPIC,FCOMPANYID,FBITINDEX,FISVACTAX,FCREATEORGID,FISSHOWINMOB," +
                        "FISDEFAULT,FMASTERID,FREIMBURSEAMOUNTCTLCOUNT,FCTRLSTRATEGY,FCREATETIME,FENABLE,FREMARK,FEXPENSEITEMICON,FRELBILLTYPE,FLEVEL," +
                        "FLONGNUMBER,FFULLNAME,FID,FTAXRATE,FREIMBDISC,FOFFSET,FISREIMBURSEAMOUNTCTL,FSOURCEDATAID,FNOINVOICE,FORGID,FSTATUS,FPARENTID," +
                        "FREIMBURSEAMOUNTCTLMETHOD,FNUMBER,FNAME,FISRELATEDVEHICLE,FSOURCEBITINDEX,FISLEAF,FREIMCTLTYPE,FMODIFIERID,FMODIFYTIME,FISCOMMON," +
                        "FCOMMENT,FCREATORID) " +
                        "VALUES " +
                        "(?,?,?,?,?,?,?,?,?," +
                        "?,?,?,?,?,?,?,?,?,?," +
                        "?,?,?,?,?,?,?,?,?,?," +
                        "?,?,?,?,?,?,?,?,?,?," +
                        "?,?,?,?)";
        List<Object[]> list = new LinkedList<>();
        // This is a fixed millisecond value rather than the clock, so FCREATETIME and FMODIFYTIME
        // are the same on every run.
        Timestamp currentTime = new Timestamp(1534521600000L);
        // The root org id fills both FCREATEORGID and FORGID of every item.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        for (int i = 0; i < names.length; i++) {
            // The branches differ only in the prefix, which pads the one-based index to four
            // digits: i = 0 gives FYXM0001, i = 8 gives FYXM0009, and i = 9 gives FYXM0010. That
            // string fills both FLONGNUMBER and FNUMBER.
            if(i < 9){
                // Each row is a level-1 leaf with parent 0, status 'C', enable '1' and creator and
                // modifier id 1. The single-space chars fill the blank text columns.
                list.add(new Object[]{
                        0,' ',' ',' ',0,
                        0,'0',rootOrgId,'0','0',
                        FIDs[i],0,'5',currentTime,'1',
                        ' ',' ',' ',1,
                        "FYXM000" + (i + 1),names[i],FIDs[i],0,' ',
                        '0','0',0,'0',rootOrgId,
                        'C',0,'A',
                        "FYXM000" + (i + 1),names[i],'0',0,'1','1',
                        1,currentTime,'0',' ',1
                });
            }else {
                // Same values as above, except the prefix has one zero less.
                list.add(new Object[]{
                        0,' ',' ',' ',0,
                        0,'0',rootOrgId,'0','0',
                        FIDs[i],0,'5',currentTime,'1',
                        ' ',' ',' ',1,
                        "FYXM00" + (i + 1),names[i],FIDs[i],0,' ',
                        '0','0',0,'0',rootOrgId,
                        'C',0,'A',
                        "FYXM00" + (i + 1),names[i],'0',0,'1','1',
                        1,currentTime,'0',' ',1
                });
            }
        }
        // Both batches use the "sys" route, and exceptions from executeBatch propagate to the
        // caller.
        DB.executeBatch(DBRoute.of("sys"), insertSql, list);

        String insertLanguageSql = "INSERT INTO T_ER_EXPENSEITEM_L(FDESCRIPTION,FID,FPKID,FLOCALEID,FREMARK,FFULLNAME,FNAME) VALUES (?,?,?,?,?,?,?)";
        List<Object[]> languageList = new LinkedList<>();

        for (int i = 0; i < FPKIDS.length; i++) {
            // FID ties each language row to its main-table item, and the locale is fixed to zh_CN.
            languageList.add(new Object[]{' ', FIDs[i], FPKIDS[i], "zh_CN", ' ',names[i],names[i]});
        }

        DB.executeBatch(DBRoute.of("sys"), insertLanguageSql, languageList);

        // This is reached only after both batches return, and it replaces the start message.
        upgradeResult.setLog(ResManager.loadKDString("预置费用项目完成","InsertYXKExpenseitemServiceImpl_23", "fi-bd-upgradeservice",new Object[0]));
        return upgradeResult;
    }

}
