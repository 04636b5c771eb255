/*
 * Singleton that reads and writes voucher entry value objects through the ORM and queries the
 * maximum entry sequence per voucher. Batch saving first draws one id per entry from the
 * t_gl_voucherentry sequence on the gl route, writes those ids into the objects, then saves them
 * all in a single call. The maximum sequence query groups entries by voucher id inside a sharding
 * hint that limits t_gl_voucher to the requested ids.
 */
package kd.fi.bd.service.budgetaccounting.dao;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryVO;

/**
 * 凭证数据访问对象
 *
 */
public class VoucherDaoImpl implements VoucherDao {
    // 单例对象
    private static final VoucherDaoImpl INSTANCE = new VoucherDaoImpl();

    private VoucherDaoImpl() {
    }

    public static VoucherDaoImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 根据IDs批量查询凭证分录VO
     *
     * @param ids 要查询的ID集合
     * @return 凭证分录VO集
     */
    @Override
    public List<VoucherEntryVO> getBatchByIds(Collection<Long> ids) {
        // All ids are loaded in one call against the ORM type of VoucherEntryVO, and each loaded
        // object is cast to that class.
        return Arrays.stream(BusinessDataReader.load(ids.toArray(),
                        OrmUtils.getDataEntityType(VoucherEntryVO.class)))
                .map(VoucherEntryVO.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * 批量持久化凭证分录
     *
     * @param entryVOS 待持久化的凭证分录
     */
    @Override
    public void batchSaveVoucherEntryVOList(Collection<VoucherEntryVO> entryVOS) {
        // 批量申请凭证分录ID
        SequenceReader reader = new SequenceReader(DBRoute.of("gl"));
        // Exactly one id is requested per entry, so the array length matches the collection size
        // used by the loop below.
        Long[] entryPks = reader.getSequences(new Long[0], "t_gl_voucherentry", entryVOS.size());
        // 分配凭证分录ID
        int i = 0;
        for (VoucherEntryVO entryVO : entryVOS) {
            // Ids are assigned in the collection's iteration order, replacing any entry id the
            // object already had.
            entryVO.setEntryId(entryPks[i++]);
        }
        // 保存到数据库
        SaveServiceHelper.save(OrmUtils.getDataEntityType(VoucherEntryVO.class), entryVOS.toArray());
    }

    /**
     * 查询凭证对应的最大分录号
     *
     * @param voucherIds 凭证ID集合
     * @return 凭证ID和最大分录号的映射
     */
    @Override
    public Map<Long, Long> getMaxSeqMap(Collection<Long> voucherIds) {
        // Vouchers without entries get no key, so a lookup for them returns null.
        Map<Long, Long> result = new HashMap<>(voucherIds.size());
        try (ShardingHintContext ignored = ShardingHintContext.createAndSet(
                "t_gl_voucher",
                new HintCondition("fid", FilterType.in_range, voucherIds))) {
            // The voucher ids fill an IN clause, and grouping by fid yields one row per voucher
            // that has entries. The DataSet closes before the hint context does.
            try (DataSet dataSet = DB.queryDataSet("VoucherDaoImpl#getMaxSeqMap", DBRoute.of("fi"),
                    new SqlBuilder().appendIn("select fid,max(fseq) maxseq from t_gl_voucherentry where fid ",
                            voucherIds.toArray())
                            .append("group by fid"))) {
                for (Row row : dataSet) {
                    result.put(row.getLong("fid"), row.getLong("maxseq"));
                }
            }
        }
        return result;
    }
}
