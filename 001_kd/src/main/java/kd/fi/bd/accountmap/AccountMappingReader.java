/*
 * Loads the source-to-target account master id pairs of an enabled account mapping scheme and
 * keeps them in a shared local cache. The MappingType given at construction supplies both the
 * cache key and the query filters from an AccountMappingParam. readFromCache tries the cache
 * first, queries bd_accountmapping only on a miss, and then stores the result.
 */
package kd.fi.bd.accountmap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.accountmap.exception.AccountMappingNotFoundException;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.cacheservice.IDataLocalCache;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * @Description 会计科目映射关系读取器
 */
public class AccountMappingReader {

    private static final IDataLocalCache localCache = IDataLocalCache.getCache(CacheModule.accountMapping, 60);

    /**
     * Both columns read the master id of the accounts on the mapping entries, so the map is keyed
     * by master id.
     */
    private static final String SELECT = "id,mappinginfoentry.srcact.masterid srcact,mappinginfoentry.goalact.masterid goalact";

    private final MappingType mappingType;

    public AccountMappingReader(MappingType mappingType) {
        this.mappingType = mappingType;
    }

    public Map<Long, Long> readFromCache(AccountMappingParam p) throws AccountMappingNotFoundException {

        String cacheKey = mappingType.keyBuilder.apply(p);

        Map<Long, Long> ret;
        if ((ret = localCache.get(cacheKey, Map.class)) != null) {
            return ret;
        }

        try (DataSet dataSet = query(p)) {
            // An empty result counts as a missing scheme: the exception is thrown, nothing is
            // cached, and the next call queries again.
            if (!dataSet.isEmpty()) {
                ret = new HashMap<>(64);
                for (Row r : dataSet) {
                    // When a source account appears on several entries, the target from the last
                    // row read wins.
                    ret.put(r.getLong("srcact"), r.getLong("goalact"));
                }
            } else {
                throw new AccountMappingNotFoundException(p.getSrcOrgId());
            }
        }

        localCache.put(cacheKey, ret);
        return ret;
    }

    private DataSet query(AccountMappingParam p) {
        QFilter[] filters = mappingType.filterBuilder.apply(p);
        return QueryServiceHelper.queryDataSet("AccountMappingReader#query", "bd_accountmapping", SELECT, filters, "");
    }


    /****************************************************
     * 账户映射的方式类型
     ****************************************************/
    public enum MappingType {

        /**
         * 获取主体会计科目映射关系
         */
        MAIN_AND_AUX("0", p -> buildCacheKey(p.getSrcOrgId(), p.getSrcAccountTableId(), p.getDestOrgId(), p.getDestAccountTableId()), param ->
                new QFilterBuilder()
                        .add(BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", param.getSrcOrgId()))
                        .addEqual("mappingtype", "0")
                        .addEqual("srcacttable", param.getSrcAccountTableId())
                        .addEqual("goalacttable.fbasedataid_id", param.getDestAccountTableId())
                        .addEqual("enable", Boolean.TRUE)
                        .toArray()),
        /**
         * 获取政府会计科目映射关系
         */
        GOV_ACCOUNTING("2", p -> buildCacheKey(p.getSrcOrgId(), p.getSrcAccountTableId()), param -> new QFilterBuilder()
                .add(BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", param.getSrcOrgId()))
                .addEqual("mappingtype", "2")
                .addEqual("srcacttable", param.getSrcAccountTableId())
                .addEqual("enable", Boolean.TRUE)
                .toArray()
        );

        private final String comboValue;

        private final Function<AccountMappingParam, String> keyBuilder;

        private final Function<AccountMappingParam, QFilter[]> filterBuilder;

        /**
         * comboValue is the same code the filter matches against mappingtype: "0" for MAIN_AND_AUX
         * and "2" for GOV_ACCOUNTING.
         */
        MappingType(String comboValue, Function<AccountMappingParam, String> keyBuilder, Function<AccountMappingParam, QFilter[]> filterBuilder) {
            this.comboValue = comboValue;
            this.keyBuilder = keyBuilder;
            this.filterBuilder = filterBuilder;
        }

        /**
         * Joins the string forms of the parts with "$". For example, source org 10 and table 20
         * give "10$20" for GOV_ACCOUNTING, whose key leaves out the destination values so every
         * destination shares one entry; MAIN_AND_AUX appends both destination ids.
         */
        private static String buildCacheKey(Object... param) {
            return Arrays.stream(param).map(Object::toString).collect(Collectors.joining("$"));
        }

        public String getComboValue() {
            return comboValue;
        }

    }
}
