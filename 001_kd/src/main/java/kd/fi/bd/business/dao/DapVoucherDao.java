/*
 * Queries the "fi" database route about general-ledger vouchers. It loads enabled change-field
 * rules, finds which vouchers have business voucher entries, and finds which appear in the event
 * tracker table. A system parameter can turn off the tracker lookup. Each query closes its DataSet
 * through try-with-resources.
 */
package kd.fi.bd.business.dao;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;

public class DapVoucherDao {

    /**
     * Entity number of the change-field rule, used both to build the base-data filter and to load
     * the records.
     */
    private static final String AI_VCHCHANGE_FIELD = "ai_vchchangefield";

    /**
     * The org filter comes from BaseDataServiceHelper's base-data filter for this entity, combined
     * with enable = "1". Only the listed fields are loaded, including the entry field
     * voucherfield.
     */
    public static DynamicObject[] getVoucherChangeFieldRule(Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(AI_VCHCHANGE_FIELD, orgId);
        QFilter enable = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.load(
                AI_VCHCHANGE_FIELD,
                "id, org, applyapp, applybill, usebizvoucheredit, entryentity.voucherfield",
                new QFilter[]{filter, enable});
    }

    /**
     * Returns the GL voucher IDs whose business voucher header has at least one entry row. The
     * inner join requires an entry, and the EXISTS clause restricts headers to fglvoucherid values
     * in the input list. DISTINCT and the result set both collapse headers that have many entries
     * into a single ID.
     */
    public static Set<Long> queryBizVoucherEntry(List<Long> voucherIds) {
        Set<Long> hasBizVchEntrySet = new HashSet<>(voucherIds.size());
        SqlBuilder sql = new SqlBuilder();

        sql.append("select distinct bizHdr.fglvoucherid voucherid from t_ai_bizvoucherentry tab ")
                .append("inner join t_ai_bizvoucher bizHdr on bizHdr.fid = tab.fid ")
                .append("where exists ( ")
                .append("select 1 from  t_ai_bizvoucher bizvch where ")
                .appendIn(" fglvoucherid ", voucherIds.toArray())
                .append(" and tab.fid = bizvch.fid")
                .append(")");

        try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(voucherIds,
                voucherIdList -> DB.queryDataSet(
                        DapVoucherDao.class.getName(),
                        DBRoute.of("fi"),
                        sql))) {
            for (Row row : dataSet) {
                hasBizVchEntrySet.add(row.getLong("voucherid"));
            }
        }

        return hasBizVchEntrySet;
    }

    /**
     * Returns the input IDs that appear as fgl_header_id in t_fah_evt_tracker; repeated tracker
     * rows collapse into one set element.
     */
    public static Set<Long> queryFahGeneratedVoucher(List<Long> voucherIds) {
        Set<Long> fahGeneratedIdSet = new HashSet<>(voucherIds.size());

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fgl_header_id voucherid from t_fah_evt_tracker where ")
                .appendIn("fgl_header_id ", voucherIds.toArray());

        try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(voucherIds,
                voucherIdList -> DB.queryDataSet(
                        DapVoucherDao.class.getName(),
                        DBRoute.of("fi"),
                        sql))) {
            for (Row row : dataSet) {
                fahGeneratedIdSet.add(row.getLong("voucherid"));
            }
        }

        return fahGeneratedIdSet;
    }

    /**
     * If several rows match, the last row read wins. No row, or any value other than "true" in any
     * letter case, gives false: "True" is true, "1" is false.
     */
    public static boolean querySysParams(String keyName) {
        SqlBuilder sql = new SqlBuilder();
        String fvalue = null;
        sql.append("select fvalue from t_ai_sysparam where fkey = ? ", new Object[]{keyName});
        try (DataSet dataSet = DB.queryDataSet(DapVoucherDao.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                fvalue = row.getString("fvalue");
            }
        }

        return "TRUE".equalsIgnoreCase(fvalue);
    }

    /**
     * When the parameter is true, the tracker is not queried and an immutable empty set is
     * returned; otherwise the full tracker lookup runs.
     */
    public static Set<Long> queryFahVoucherWithParam(String keyName, List<Long> voucherIds) {
        if (querySysParams(keyName)) {
            return Collections.emptySet();
        }

        return queryFahGeneratedVoucher(voucherIds);
    }
}
