/*
 * Reads the default values of the requested flex fields for one org, account table, account,
 * currency and user directly from gl_assgrpdefval. buildFilter narrows rows to the given ids plus
 * the generic 0 entries. query wraps each row in a FlexDefaultValue and sorts the rows by
 * specificity rank. getDefaultValue keeps the first value it sees for each field. Unlike the batch
 * reader, this path filters on the account table, and each call runs its own query.
 */
package kd.fi.bd.util.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.QFBuilder;

public class FlexDefaultValueUtil {

    private static final String SELECT_FIELDS = "usertype,entryentity.account,entryentity.currency,entryentity.assgrptype.flexfield,entryentity.txtval,entryentity.basepk";
    private static final String GL_ASSGRPDEFVAL = "gl_assgrpdefval";
    private static final String ORG = "org";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String USERTYPE = "usertype";
    private static final String ENTRYENTITY_TXTVAL = "entryentity.txtval";
    private static final String ENTRYENTITY_BASEPK = "entryentity.basepk";
    private static final String ENTRYENTITY_ACCOUNT = "entryentity.account";
    private static final String ENTRYENTITY_ASSGRPTYPE_FLEXFIELD = "entryentity.assgrptype.flexfield";
    private static final String ENTRYENTITY_CURRENCY = "entryentity.currency";
    private static final String MULUSER_FBASEDATAID = "muluser.fbasedataid";

    private FlexDefaultValueUtil() {
    }

    /**
     * Returns an empty map without querying when no fields are requested. Fields with no matching
     * row are left out of the result. Example: rows for f1 ranked 6 and 1 are visited in that
     * order, so f1 takes the rank-6 value.
     */
    public static Map<String, Object> getDefaultValue(FlexDefaultValueParam param) {

        if (param.getFlexFields().isEmpty()) {
            return Collections.emptyMap();
        }

        List<FlexDefaultValue> flexDefaultValueList = query(param);
        Map<String, Object> valueMap = new HashMap<>(param.getFlexFields().size());
        for (FlexDefaultValue defaultValue : flexDefaultValueList) {
            if (!valueMap.containsKey(defaultValue.getFlexField())) {
                valueMap.put(defaultValue.getFlexField(), defaultValue.getValue());
            }
            // Stops once every requested field has a value. If the field list has duplicates, the
            // map never reaches that size and the loop runs to the end.
            if (valueMap.size() == param.getFlexFields().size()) {
                return valueMap;
            }
        }
        return valueMap;
    }

    private static List<FlexDefaultValue> query(FlexDefaultValueParam param) {
        QFBuilder qfBuilder = buildFilter(param);
        try (DataSet dataset = QueryServiceHelper.queryDataSet(FlexDefaultValueUtil.class.getName(), GL_ASSGRPDEFVAL, SELECT_FIELDS, qfBuilder.toArray(), null)) {
            List<FlexDefaultValue> flexDefaultValues = new ArrayList<>(param.getFlexFields().size());
            for (Row row : dataset) {
                String txtVal = row.getString(ENTRYENTITY_TXTVAL);
                Object value = StringUtils.isBlank(txtVal) ? row.getLong(ENTRYENTITY_BASEPK) : txtVal;

                FlexDefaultValue flexDefaultValue = new FlexDefaultValue(row.getString(USERTYPE), row.getLong(ENTRYENTITY_ACCOUNT), row.getLong(ENTRYENTITY_CURRENCY),
                        row.getString(ENTRYENTITY_ASSGRPTYPE_FLEXFIELD), value);
                flexDefaultValues.add(flexDefaultValue);
            }
            // Sorts by compare index in descending order, so account-specific rows come first,
            // then the user's own rows, then currency-specific rows. ArrayList sorting is stable,
            // so equal ranks keep their query order.
            flexDefaultValues.sort((o1, o2) -> Integer.compare(o2.getCompareIndex(), o1.getCompareIndex()));
            return flexDefaultValues;
        }
    }

    private static QFBuilder buildFilter(FlexDefaultValueParam param) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ORG, QCP.equals, param.getOrgId());
        qfBuilder.add(ACCOUNTTABLE, QCP.equals, param.getAccTabId());

        // Currency 0 rows are always included as the fallback, and a non-positive curId leaves
        // only those. A null curId throws on unboxing.
        List<Long> curIdList = new ArrayList<>(Collections.singleton(0L));
        if (param.getCurId() > 0) {
            curIdList.add(param.getCurId());
        }
        qfBuilder.add(ENTRYENTITY_CURRENCY, QCP.in, curIdList);
        qfBuilder.add(ENTRYENTITY_ASSGRPTYPE_FLEXFIELD, QCP.in, param.getFlexFields());

        List<Object> accIdList = new ArrayList<>(Collections.singleton(0L));
        if (param.getAccMasterId() > 0) {
            // Entries store account view ids, so the master id is expanded to the primary keys of
            // every bd_accountview row that has that master id.
            accIdList.addAll(QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                    new QFilter("masterid", QCP.equals, param.getAccMasterId()).toArray(), null, -1));
        }
        qfBuilder.add(ENTRYENTITY_ACCOUNT, QCP.in, accIdList);

        // Without a user, only public rows qualify; with a user, public rows and multi-user rows
        // that list this user both qualify.
        if (param.getUserId() <= 0) {
            qfBuilder.add(USERTYPE, QCP.equals, FlexDefaultValueUserType.ALL.getValue());
        } else {
            QFilter userOr = new QFilter(USERTYPE, QCP.equals, FlexDefaultValueUserType.ALL.getValue()).or(
                    new QFilter(USERTYPE, QCP.equals, FlexDefaultValueUserType.MUL.getValue())
                            .and(new QFilter(MULUSER_FBASEDATAID, QCP.equals, param.getUserId())));
            qfBuilder.add(userOr);
        }

        return qfBuilder;
    }
}
