/*
 * Works out which fields on the account edit page must be disabled from the attribute values of
 * subordinate accounts, so that a parent account cannot be given settings that its subordinates do
 * not allow. One set is filled from two sources: the subordinate organisations' accounts and the
 * direct subordinate accounts. Every row is run through the same rules. The union is then disabled
 * with a single call on the view. Any single row is enough to disable a field, and nothing here
 * enables a field again.
 */
package kd.fi.bd.formplugin;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 科目基本资料界面的属性字段统一控制，如字段禁用，反禁用等。
 *
 */
public class AccountEditAttributeManager {

    protected AccountEditAttributeManager() {
        //hide
    }

    /**
     * Flags that get disabled when any subordinate row has them set to true.
     */
    private static final String[] BOOLEAN_ATTRIBUTE_FIELDS_1 = new String[] { "ismanual", "isallowca" };
    /**
     * Flags that get disabled when any subordinate row has them set to false, which is the reverse
     * test from the first array.
     */
    private static final String[] BOOLEAN_ATTRIBUTE_FIELDS_2 = new String[] { "acnotice", "ischangecurrency" };

    /**
     * Both data sets may be null, and a null one is simply skipped. The set collects field keys
     * without duplicates across all rows of both sets.
     */
    protected void enableManageBySubOrgOrSubAccount(AccountEditView accountEditView) {
        Set<String> fieldDisabledSet = new HashSet<>();
        DataSet allDirectSubordinateOrgAccounts = accountEditView.getAllSubordinateOrgAccounts();
        if (Objects.nonNull(allDirectSubordinateOrgAccounts)) {
            for (Row row : allDirectSubordinateOrgAccounts) {
                enableHandel(row, fieldDisabledSet);
            }
        }

        DataSet allDirectSubordinateAccounts = accountEditView.getAllDirectSubordinateAccounts();
        if (Objects.nonNull(allDirectSubordinateAccounts)) {
            for (Row row : allDirectSubordinateAccounts) {
                enableHandel(row, fieldDisabledSet);
            }
        }

        // Avoids calling setEnable with an empty key array when no row disabled anything.
        if (!fieldDisabledSet.isEmpty()) {
            accountEditView.getAccountEditView()
                    .setEnable(Boolean.FALSE, fieldDisabledSet.toArray(new String[0]));
        }
    }

    /**
     * Adds to the shared set the keys of fields this row restricts. It only ever adds and never
     * removes, so the result across rows is a union.
     */
    private void enableHandel(Row row, Set<String> fieldDisabledSet) {
        for (String field : BOOLEAN_ATTRIBUTE_FIELDS_1) {
            if (row.getBoolean(field)) {
                fieldDisabledSet.add(field);
            }
        }
        // 借贷控制
        String dcControl = row.getString("accrualdirection");
        if ("nocontrol".equals(dcControl)) {
            fieldDisabledSet.add("accrualdirection");
        }
        // 是否数量核算
        if (!row.getBoolean("isqty")) {
            fieldDisabledSet.add("isqty");
            fieldDisabledSet.add("measureunit");
            fieldDisabledSet.add("measureunitgroup");
        }
        for (String field : BOOLEAN_ATTRIBUTE_FIELDS_2) {
            if (!row.getBoolean(field)) {
                fieldDisabledSet.add(field);
            }
        }
        // 核算币别
        String currencyType = row.getString("acctcurrency");
        // For example, a row with acctcurrency "allcurrency" disables both nocurrency and
        // descurrency. A row with "descurrency" disables only nocurrency. Any other value adds
        // nothing.
        if ("allcurrency".equals(currencyType)) {
            fieldDisabledSet.add("nocurrency");
            fieldDisabledSet.add("descurrency");
        } else if ("descurrency".equals(currencyType)) {
            fieldDisabledSet.add("nocurrency");
        }
    }
}
