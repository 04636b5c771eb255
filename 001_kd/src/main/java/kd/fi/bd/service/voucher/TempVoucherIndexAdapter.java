/*
 * Turns voucher query filters into filters on gl_tempvoucher_index and, when they include both an
 * org and a period condition, reads matching voucher ids from that index.
 * tryGetTempIdsByVoucherQueryFilter returns an empty Optional whenever the index cannot answer: no
 * org or no period filter, or more than limit distinct voucher ids found.
 */
package kd.fi.bd.service.voucher;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.filter.QFilterBuilder;

public class TempVoucherIndexAdapter {

    protected static Optional<List<QFilter>> tryGetIndexFiltersInVoucherFilters(List<QFilter> voucherFilters) {
        // Only filters on org, period or entry account, in bare or .id form, are accepted; the
        // mapping below renames each one to the index field org, period or account.
        List<QFilter> filters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(voucherFilters, f -> {
            switch (f.getProperty()) {
                case "org":
                case "org.id":
                case "period":
                case "period.id":
                case "entries.account":
                case "entries.account.id":
                    return true;
                default:
                    return false;
            }
        });

        String[] properties = new String[]{"org", "org.id", "period", "period.id", "entries.account", "entries.account.id"};

        // 将凭证过滤条件转换为索引表过滤条件
        LinkedList<QFilter> modifyFilters = QFilterBuilder.modifyFilters(filters, filter -> {
            switch (filter.getProperty()) {
                case "org":
                case "org.id":
                    return new QFilter("org", filter.getCP(), filter.getValue());
                case "period":
                case "period.id":
                    return new QFilter("period", filter.getCP(), filter.getValue());
                case "entries.account":
                case "entries.account.id":
                    return new QFilter("account", filter.getCP(), filter.getValue());
            }
            return null;
        }, properties).getFilters();
        // Account filters alone are not enough; for example, org plus account with no period gives
        // an empty result.
        if (modifyFilters.stream().noneMatch(x -> "org".equalsIgnoreCase(x.getProperty())) ||
                modifyFilters.stream().noneMatch(x -> "period".equalsIgnoreCase(x.getProperty()))) {
            // 未使用组织过滤 或者 未使用期间过滤
            return Optional.empty();
        }

        return Optional.of(modifyFilters);
    }

    public static Optional<Set<Long>> tryGetTempIdsByVoucherQueryFilter(List<QFilter> voucherFilters, int limit) {
        // limit must be positive. The query asks for at most limit + 1 distinct org, period and
        // voucherid rows, ordered the same way, and column 2 is voucherid.
        if (limit <= 0) {
            throw new IllegalArgumentException("Get temp voucherIds must with the limit. ");
        }
        Optional<List<QFilter>> indexFilters = tryGetIndexFiltersInVoucherFilters(voucherFilters);
        if (indexFilters.isPresent()) {
            try (DataSet dataSet = ORM.create().queryDataSet(TempVoucherService.class.getName(),
                    "gl_tempvoucher_index", "org,period,voucherid", indexFilters.get().toArray(new QFilter[0]),
                    "org,period,voucherid", limit + 1, WithDistinctable.get())) {
                Set<Long> voucherIds = new HashSet<>(limit + 1);
                // Reading stops once limit + 1 distinct ids are collected. With limit 2, ids 5, 6
                // and 7 fill the set to 3, so the method returns empty instead of a cut-down set.
                while (voucherIds.size() <= limit && dataSet.hasNext()) {
                    voucherIds.add(dataSet.next().getLong(2));
                }
                if (voucherIds.size() <= limit) {
                    return Optional.of(voucherIds);
                }
            }
        }
        return Optional.empty();
    }
}
