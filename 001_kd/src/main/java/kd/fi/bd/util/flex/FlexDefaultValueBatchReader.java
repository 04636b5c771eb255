/*
 * Loads default assist values for a set of orgs in one query and then answers lookups from memory.
 * init reads gl_assgrpdefval rows that are either public or assigned to the current user. It keys
 * each row by account master id, currency, user type and flex field. getDefaultValue then probes
 * that map with less and less specific keys in MatchPriority order and returns the first hit. Call
 * init first; the collection it returns holds all the state and runs no further queries.
 */
package kd.fi.bd.util.flex;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 辅助项缺省值批量读取类，注意注意，不参与AccountTable在该类中的匹配
 */
public class FlexDefaultValueBatchReader {

    /**
     * Aliases currency, flexfield, txtval and basepk so rows can be read by these short names; the
     * account is read under its full path, which ACCOUNT_MASTERID matches.
     */
    private final static String SELECT = "org,usertype,entryentity.account.masterid,entryentity.currency currency,entryentity.assgrptype.flexfield flexfield"
        + ",entryentity.txtval txtval,entryentity.basepk basepk";

    private static final String GL_ASSGRPDEFVAL = "gl_assgrpdefval";
    private static final String ORG = "org";
    private static final String USER_TYPE = "usertype";
    private static final String ACCOUNT_MASTERID = "entryentity.account.masterid";
    private static final String CURRENCY = "currency";
    private static final String FLEXFIELD = "flexfield";
    private static final String TXT_VAL = "txtval";
    private static final String BASE_PK = "basepk";
    private static final String MULUSER_FBASEDATAID = "muluser.fbasedataid";

    /**
     * An empty orgIds fails with IllegalArgumentException. Each row's value is its text when
     * non-blank, otherwise the base-data primary key as a Long. Rows that share a key, including
     * rows from different orgs, overwrite each other, so the last row read wins. A usertype other
     * than 0 or 1 makes fromValue throw.
     */
    public static FlexDefaultValueMatchCollection init(Collection<Long> orgIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(orgIds), "illegal orgIds:" + orgIds);
        QFilterBuilder qFilterBuilder = buildQFilterBuilder(orgIds);
        FlexDefaultValueMatchCollection result = new FlexDefaultValueMatchCollection();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FlexDefaultValueBatchReader.class.getName(),
            GL_ASSGRPDEFVAL, SELECT, qFilterBuilder.toArray(), null)) {
            for (Row row : dataSet) {
                result.defaultKeyValueMap.put(new FlexDefaultValueKey(row.getLong(ACCOUNT_MASTERID), row.getLong(CURRENCY),
                        FlexDefaultValueUserType.fromValue(row.getString(USER_TYPE)), row.getString(FLEXFIELD)),
                    StringUtils.isBlank(row.getString(TXT_VAL)) ? row.getLong(BASE_PK) : row.getString(TXT_VAL));
            }
        }
        return result;
    }

    /**
     * Limits rows to the given orgs, and to public rows (usertype 0) or multi-user rows (usertype
     * 1) whose user list contains the user of the current request context.
     */
    private static QFilterBuilder buildQFilterBuilder(Collection<Long> orgIds) {
        QFilterBuilder result = new QFilterBuilder();
        result.addIn(ORG, orgIds);
        result.add(new QFilter(USER_TYPE, QCP.equals, FlexDefaultValueUserType.ALL.getValue()).or(
                new QFilter(USER_TYPE, QCP.equals, FlexDefaultValueUserType.MUL.getValue()).and(
                    new QFilter(MULUSER_FBASEDATAID, QCP.equals, RequestContext.get().getCurrUserId()))));
        return result;
    }

    public static class FlexDefaultValueMatchCollection {
        /**
         * Keyed by FlexDefaultValueKey, whose value-based equals and hashCode let newly built
         * probe keys find the stored entries.
         */
        private final Map<FlexDefaultValueKey, Object> defaultKeyValueMap;

        public FlexDefaultValueMatchCollection() {
            this.defaultKeyValueMap = new HashMap<>(32);
        }

        /**
         * Starts from the current user's key and walks MatchPriority in declaration order.
         * Example: account 100, currency 7 and field f1 probe (100,7,MUL), (100,0,MUL),
         * (100,7,ALL) and (100,0,ALL), then the same four with account 0. Rows stored with account
         * or currency 0 act as the general fallbacks. A key mapped to null counts as a miss.
         */
        public Object getDefaultValue(Long accountMasterId, Long currencyId, String flexField) {
            // An empty map, for example when no rows matched the orgs, returns null at once
            // without building a key.
            if (defaultKeyValueMap.isEmpty()) {
                return null;
            }

            Object resultBuf;
            FlexDefaultValueKey defaultValueKey =
                new FlexDefaultValueKey(accountMasterId, currencyId, FlexDefaultValueUserType.MUL, flexField);
            for (MatchPriority matchPriority : MatchPriority.values()) {
                if ((resultBuf = matchPriority.matchFunc.apply(defaultKeyValueMap, defaultValueKey)) != null) {
                    return resultBuf;
                }
            }
            return null;
        }
    }

    /**
     * Declaration order is the lookup order, read through values(). Having an account outranks
     * user type, which outranks currency, so reordering the constants changes which default wins.
     */
    private enum MatchPriority {
        // 精确匹配
        FULL_MATCH(Map::get),
        // 精确匹配当前用户的非币别
        CURRENCY_NONE((map, key) ->
                map.get(
                    new FlexDefaultValueKey(key.accountMasterId, 0L, FlexDefaultValueUserType.MUL, key.flexfield))),
        // 精确匹配当前币别的公共
        USERTYPE_ALL((map, key) ->
                map.get(new FlexDefaultValueKey(key.accountMasterId, key.currencyId, FlexDefaultValueUserType.ALL,
                    key.flexfield))),
        // 精确匹配公共的非币别
        CURRENCY_NONE_AND_USERTYPE_ALL((map, key) ->
                map.get(new FlexDefaultValueKey(key.accountMasterId, 0L, FlexDefaultValueUserType.ALL,
                    key.flexfield))),
        // 精确匹配当前用户当前币别的非科目
        ACCOUNT_NONE((map, key) ->
                map.get(new FlexDefaultValueKey(0L, key.currencyId, FlexDefaultValueUserType.MUL, key.flexfield))),
        // 精确匹配当前用户的非科目非币别
        ACCOUNT_AND_CURRENCY_NONE((map, key) ->
                map.get(new FlexDefaultValueKey(0L, 0L, FlexDefaultValueUserType.MUL, key.flexfield))),
        // 精确匹配公共类型当前币别的非科目
        ACCOUNT_AND_USERTYPE_ALL((map, key) ->
                map.get(new FlexDefaultValueKey(0L, key.currencyId, FlexDefaultValueUserType.ALL,
                    key.flexfield))),
        // 精确匹配公共类型非币别的非科目
        FUZZY_MATCH((map, key) ->
                map.get(new FlexDefaultValueKey(0L, 0L, FlexDefaultValueUserType.ALL, key.flexfield)));

        private final BiFunction<Map<FlexDefaultValueKey, Object>, FlexDefaultValueKey, Object> matchFunc;

        MatchPriority(BiFunction<Map<FlexDefaultValueKey, Object>, FlexDefaultValueKey, Object> matchFunc) {
            this.matchFunc = matchFunc;
        }
    }

    /**
     * Lookup key. The Long ids are compared by value through Objects.equals, so boxed ids from
     * different sources still match; the enum is compared by identity.
     */
    private static class FlexDefaultValueKey {
        private final Long accountMasterId;
        private final Long currencyId;
        private final FlexDefaultValueUserType userType;
        private final String flexfield;

        public FlexDefaultValueKey(Long accountMasterId, Long currencyId, FlexDefaultValueUserType userType, String flexfield) {
            this.accountMasterId = accountMasterId;
            this.currencyId = currencyId;
            this.userType = userType;
            this.flexfield = flexfield;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FlexDefaultValueKey that = (FlexDefaultValueKey) o;

            if (!Objects.equals(accountMasterId, that.accountMasterId)) {
                return false;
            }
            if (!Objects.equals(currencyId, that.currencyId)) {
                return false;
            }
            if (userType != that.userType) {
                return false;
            }
            return Objects.equals(flexfield, that.flexfield);
        }

        @Override
        public int hashCode() {
            // Combines the four fields with the usual 31 multiplier, counting null fields as 0,
            // which keeps it consistent with equals.
            int result = accountMasterId != null ? accountMasterId.hashCode() : 0;
            result = 31 * result + (currencyId != null ? currencyId.hashCode() : 0);
            result = 31 * result + (userType != null ? userType.hashCode() : 0);
            result = 31 * result + (flexfield != null ? flexfield.hashCode() : 0);
            return result;
        }
    }
}
