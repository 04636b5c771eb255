package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;

public class AccountViewSaveValidator extends AbstractValidator {

    /**
     * 判断会计科目副本的启用日期是否与会计科目的启用日期处于同一期间
     * 
     * @param param 校验器的通用参数
     * @param books 存在会计科目的会计账簿
     * @param startDate 会计科目开始使用日期
     * @param subAcctStartDate 会计科目副本开始使用日期
     * @return 处于同一期间（无账簿时为同一年月）返回true
     */
    private boolean isReversion(AccountSaveParam param, List<DynamicObject> books, Date startDate,
        Date subAcctStartDate) {
        // 账簿对应的【期间类型、期间】
        Map<String, List<DynamicObject>> periodTypeDatePeriodMap = param.getPeriodTypeDatePeriodMap();// 这里面的key是periodtypeId-startDate的毫秒数

        // 会计账本为空，且【会计科目】的启用日期与【会计科目副本】的启用日期年月相同则返回true
        if (books.isEmpty()) {// 会计账本为空
            // 时间转换
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            // Month is zero-based, so YEAR*100+MONTH gives a sortable year-month key; for example
            // March 2024 becomes 202402. Only equality is checked, so the offset does not matter.
            int curTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);

            c.setTime(subAcctStartDate);
            int lastVersionTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            // 当开始使用时间与起始版本使用时间年月相同
            if (curTime == lastVersionTime) {
                return true;
            }
        }

        // When there are no books and the year-months differ, this loop does nothing and the
        // method returns false.
        for (DynamicObject book : books) {
            long periodTypeId = book.getLong("periodtype.id");

            String periodTypeDatePeriodMapkey =
                StringUtils.join(new Object[] {periodTypeId, startDate.getTime()}, '-');// 使用期间类型为该id且适用日期范围包含startDate的期间
            List<DynamicObject> periodLists = periodTypeDatePeriodMap.get(periodTypeDatePeriodMapkey);
            if (periodLists == null) {// 期间类型为该id且适用日期范围包含startDate的期间不在期间集合里，重新查找
                // The period is matched as begindate <= startDate < enddate, with enddate
                // excluded. The loop below accepts subAcctStartDate equal to enddate, so the two
                // boundary rules differ.
                QFilter qdate = new QFilter("begindate", "<=", startDate)
                    .and(new QFilter("enddate", ">", startDate));
                DynamicObjectCollection periodDyos = QueryServiceHelper.query("bd_period", "begindate,enddate",
                    new QFilter[] {new QFilter("periodtype", "=", periodTypeId), qdate}, "id desc");
                periodLists = new ArrayList<>(periodDyos);
                // An empty result list is cached too, so a period type with no matching period is
                // not queried again.
                periodTypeDatePeriodMap.put(periodTypeDatePeriodMapkey, periodLists);
            }

            for (DynamicObject period : periodLists) {
                // The copy's start date counts as the same period when begindate <=
                // subAcctStartDate <= enddate, with both ends included.
                if (!subAcctStartDate.before(period.getDate("begindate")) && ((subAcctStartDate.before(
                    period.getDate("enddate")) || subAcctStartDate.compareTo(period.getDate("enddate")) == 0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按科目表的设置校验科目编码
     *
     * @param account 科目
     * @param parentMaps 上级科目
     * @return 错误信息，校验通过返回空字符串
     */
    private String checkNumberByTable(DynamicObject account, Map<Object, DynamicObject> parentMaps) {
        DynamicObject accountTable = account.getDynamicObject("accounttable");
        boolean isinternational = accountTable.getBoolean("isinternational");
        boolean isextendpnum = accountTable.getBoolean("isextendpnum");
        String seperator = accountTable.getString("seperator");
        String number = account.getString("number");
        int level = account.getInt("level");
        String accountlevel = accountTable.getString("accountlevel");

        // 科目表未设置分隔符时，科目编码不允许包含分隔符；设置了分隔符时，非一级科目须包含分隔符
        if (StringUtils.isEmpty(seperator)) {
            if (number.contains(".")) {
                return ResManager.loadKDString("当前科目表未设置分隔符，科目不允许包含分隔符。", "AccountViewSaveValidator_135",
                    "fi-bd-opplugin", new Object[] {});
            }
        } else {
            if (level != 1 && !number.contains(seperator)) {
                return String.format(ResManager.loadKDString("当前科目表分隔符为“%s”，非一级科目请设置分隔符。",
                    "AccountViewSaveValidator_136", "fi-bd-opplugin", new Object[] {}), seperator);
            }
        }

        if (isinternational) {
            // With no separator, international numbers get no length check here; only the prefix
            // check below applies.
            String[] accountlevels = accountlevel.split("-");
            if (!StringUtils.isEmpty(seperator)) {

                // Split takes a regex, so the separator is escaped with a backslash so that a
                // character such as "." matches literally rather than as a wildcard.
                String[] splitNumbers = number.split("\\" + seperator);

                for (int i = 0; i < splitNumbers.length; i++) {
                    // Under international rules each segment may be shorter than its level width,
                    // but not longer. For example, with accountlevel "4-2-2", "1001.1" passes and
                    // "1001.123" fails. If there are more segments than levels, parseInt reads
                    // past the array and throws.
                    if (splitNumbers[i].length() > Integer.parseInt(accountlevels[i])) {
                        return ResManager.loadKDString("国际准则下，每级科目编码设置不能超过对应级次的科目表级次设置。",
                            "AccountViewSaveValidator_11", "fi-bd-opplugin", new Object[] {});
                    }
                }
            }
        } else {
            String[] accountlevels = accountlevel.split("-");
            // 除去分隔符的科目编码
            String noneSplitNumber = number;
            if (!StringUtils.isEmpty(seperator)) {
                noneSplitNumber = number.replaceAll("\\" + seperator, ""); // 替换分隔符
            }
            int curLength = noneSplitNumber.length();
            int rightLength = 0;

            // 添加考虑科目表级次数小于科目级次的情况
            if (accountlevels.length < level) {
                return String.format(ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                    "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[] {}), accountlevels.length);
            }
            // The expected length is the sum of the widths of levels 1..level. For example, with
            // "4-2-2" a level-2 number must have 6 digits once the separators are removed.
            for (int i = 0; i < level; i++) {
                rightLength += Integer.parseInt(accountlevels[i]);
            }
            // 长度不等于当前科目级次对应的科目表长度
            if (rightLength != curLength) {
                return String.format(ResManager.loadKDString("当前科目表级次为'%1$s'，%2$d级科目编码位数不符合科目表的设置。",
                    "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[] {}), accountlevel,
                    level);
            }

            // 添加考虑外码大于总位数的情况
            int maxLength = 0;
            for (String perlevel : accountlevels) {
                maxLength += Integer.parseInt(perlevel);
            }
            // 实际科目长度超过了科目表的级次
            if (curLength > maxLength) {
                return String.format(ResManager.loadKDString("科目表设置的最大级次是%d级，当前科目编码超过该级次，请检查科目编码的设置。",
                    "AccountViewSaveValidator_137", "fi-bd-opplugin", new Object[] {}), accountlevels.length);
            }

            if (!StringUtils.isEmpty(seperator)) {

                String[] splitNumbers = number.split("\\" + seperator);
                // Each segment must match its level width exactly, so "1001.01" passes with
                // "4-2-2" but "100.101" fails even though the total length is right.
                for (int i = 0; i < splitNumbers.length; i++) {
                    if (splitNumbers[i].length() != Integer.parseInt(accountlevels[i])) {
                        return String.format(ResManager.loadKDString("当前科目表级次为'%1$s'，%2$d级科目编码位数不符合科目表的设置。",
                            "AccountViewSaveValidator_138", "fi-bd-opplugin", new Object[] {}), accountlevel, level);
                    }
                }
            }

        }

        // A parent_id of 0 means a top-level account. The parent is only looked up in parentMaps,
        // so a parent missing from that map skips the prefix check.
        DynamicObject parentAcct = account.getLong("parent_id") == 0 ? null : parentMaps.get(account.getLong("parent_id"));
        if (parentAcct != null && isextendpnum) {
            String parentNum = parentAcct.getString("number");
            // The prefix is compared on the raw number, separators included, so a parent "1001"
            // matches a child "1001.01".
            if (!number.startsWith(parentNum)) {
                return ResManager.loadKDString("编码前缀与上级编码不一致。", "AccountViewSaveValidator_14", "fi-bd-opplugin",
                    new Object[] {});
            }
        }

        return "";
    }



    private Object[] getPrepareData(ExtendedDataEntity[] dataEntities) {
        Object[] result = new Object[2];

        Map<String, Integer> numberMapInImportList = new HashMap<>(); // 记录导入列表中的科目编码
        List<Long> idsInDB = new ArrayList<>();
        // 从导入列表中提取科目编码，为重复性校验做准备
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject acct = entity.getDataEntity();
            DynamicObject accttable = acct.getDynamicObject("accounttable");
            long accttableid = accttable == null ? acct.getLong("accounttable_id") : accttable.getLong("id");
            long createorgid = acct.getLong("createorg_id");
            String number = acct.getString("number");
            // The key concatenates the table id, "+", the create org id and the number without a
            // separator between the org and the number. Every key starts at count 0; this method
            // never increments it.
            if (numberMapInImportList.get(accttableid + "+" + createorgid + number) == null) {
                numberMapInImportList.put(accttableid + "+" + createorgid + number, 0);
            }
            // 已存在于数据库中的科目，记录其id
            if (acct.getDataEntityState().getFromDatabase()) {
                idsInDB.add(acct.getLong("id"));
            }
        }
        // result[0] is always set. result[1] stays null when no row comes from the database, so
        // callers must handle a null map.
        result[0] = numberMapInImportList;

        // 加载数据库中已存在的科目
        if (!idsInDB.isEmpty()) {
            Map<Object, DynamicObject> acctsInDB = BusinessDataServiceHelper
                .loadFromCache(idsInDB.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            result[1] = acctsInDB;
        }
        return result;
    }

    /**
     * 判断科目编码是否重复
     *
     * @param account 科目
     * @param numberList 科目所在的科目表的所有科目
     * @param repiteNumCountInImportList 导入列表中重复的科目编码计数
     * @return 错误信息，不重复返回空字符串
     */
    protected String isNumRepetition(DynamicObject account, Set<String> numberList, int repiteNumCountInImportList) {
        String number = account.getString("number");
        long masterid = account.getLong("masterid");
        // 主科目才校验重复，副科目不用校验
        if (masterid == 0) {
            // 利用集合numberList判断是否存在该科目编码
            if (numberList.contains(number)) {
                return ResManager.loadKDString("编码已存在。", "AccountViewSaveValidator_15", "fi-bd-opplugin",
                    new Object[] {});
            }
            // 判断科目在导入列表中是否重复
            if (repiteNumCountInImportList != 0) {
                return ResManager.loadKDString("编码在导入列表中已存在。", "AccountViewSaveValidator_16", "fi-bd-opplugin",
                    new Object[] {});
            }
        }
        return "";
    }

    /**
     * 上级组织缓存
     */
    protected Map<Long, List<Long>> porgsMap = new HashMap<>();
    /**
     * 会计科目缓存
     */
    private Map<Long, Map<Long, List<Map<String, String>>>> acctsMap = new HashMap<>();

    /**
     * 从会计科目缓存中获取指定编码且控制层级最高的科目
     *
     * @param acctsMap 会计科目缓存
     * @param tableId 会计科目表id
     * @param useorgId 使用组织id
     * @param number 科目编码
     *
     * @return 对应的科目信息，不存在时返回null
     */
    protected Map<String, String> getCtrlAcct(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, Long tableId,
        Long useorgId, String number) {
        Map<String, String> result = null;
        Map<Long, List<Map<String, String>>> tableAcctMap = acctsMap.get(tableId);
        if (tableAcctMap != null) {
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);
            if (orgAcctList != null) {
                // Ties take the later entry, because the comparison is >=. When nothing matches,
                // result stays null.
                long maxOrgCtrlLevel = 0;
                for (Map<String, String> map : orgAcctList) {
                    String cnum = map.get("number");
                    if (cnum.equals(number)) {
                        long cctrllevel = Long.parseLong(map.get("orgcontrollevel"));
                        if (cctrllevel >= maxOrgCtrlLevel) {
                            maxOrgCtrlLevel = cctrllevel;
                            result = map;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 缓存并封装会计科目
     *
     * @param acctsMap 会计科目缓存
     * @param useorgId 使用组织id
     * @param accounttableId 会计科目表id
     */
    protected void cacheAccts(Map<Long, Map<Long, List<Map<String, String>>>> acctsMap, long useorgId,
        long accounttableId) {
        List<Long> porgIds = porgsMap.get(useorgId);
        if (porgIds == null) {
            // The list of superior orgs is cached per use org for the life of this validator
            // instance, so changes to the org structure during validation are not seen.
            porgIds = BDUtil.getAllSuperiorOrgIds(useorgId, false);
            porgsMap.put(useorgId, porgIds);
        }
        // When there are no superior orgs, nothing is cached, and getCtrlAcct then returns null
        // for this org.
        if (!porgIds.isEmpty()) {
            Map<Long, List<Map<String, String>>> tableAcctMap =
                acctsMap.computeIfAbsent(accounttableId, f -> new HashMap<>());
            List<Map<String, String>> orgAcctList = tableAcctMap.get(useorgId);

            if (orgAcctList == null) {// 会计科目缓存里没有该使用组织的科目
                orgAcctList = new ArrayList<>();
                QFilter q1 = new QFilter("accounttable", "=", accounttableId);
                QFilter q2 = new QFilter("createorg", "in", porgIds);// 所有上级组织创建的科目
                try (
                    DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,masterid,number,createorg,isallowca,orgcontrollevel", new QFilter[] {q1, q2}, null)) {
                    // 记录科目编码、控制层级以及是否允许录入核算维度
                    Row row = null;
                    while (dt.hasNext()) {
                        row = dt.next();
                        Map<String, String> map = new HashMap<>();
                        map.put("number", row.getString("number"));
                        map.put("orgcontrollevel", row.getString("orgcontrollevel"));
                        // row.get may return null, so String.valueOf can store the text "null"
                        // here.
                        map.put("isallowca", String.valueOf(row.get("isallowca")));
                        orgAcctList.add(map);
                    }
                }
                // An empty list is still cached, so an org whose superiors own no accounts in this
                // table is not queried again.
                tableAcctMap.put(useorgId, orgAcctList);
            }
        }
    }
}
