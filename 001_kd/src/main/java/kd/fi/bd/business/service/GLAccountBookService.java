/*
 * Maps between general-ledger main account books (gl_accountbook) and the books or organizations
 * of other business applications. queryGlAccountBook finds ids of enabled main books linked to a
 * business book, and falls back to the business organization only when the book lookup is skipped
 * or finds nothing. queryAllBizAccountBook goes the other way: it loads one main book and turns
 * its b_entry and o_entry rows into a map from application number to linked ids. Both methods are
 * static and keep no state.
 */
package kd.fi.bd.business.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLAccountBookService {


    /**
     * 查询会计主账簿
     *
     * @param appNumId
     * @param bizAccountBookId
     * @param bizOrgId
     * @return
     */
    public static Set<Long> queryGlAccountBook(String appNumId, Long bizAccountBookId, Long bizOrgId) {
        // 查账簿关联->核算主账簿
        if (bizAccountBookId != null && bizAccountBookId > 0) {
            // All three conditions must hold: the book entry's application matches, the business
            // book is among the entry's linked books, and the main book is enabled.
            QFilter qFilter = new QFilter("b_entry.b_app", "=", appNumId);
            qFilter.and(new QFilter("b_entry.b_relatebook.fbasedataid", "=", bizAccountBookId));
            qFilter.and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection glAccountCols = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[]{qFilter});
            if (glAccountCols != null && !glAccountCols.isEmpty()) {
                // A match on the book link returns at once, so the organization lookup below is
                // skipped; the set removes duplicate ids.
                return glAccountCols.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            }
        }

        // 查会计组织关联->核算主账簿
        if (bizOrgId != null && bizOrgId > 0) {
            // Reached when bizAccountBookId is null or not positive, or when the book lookup
            // matched nothing.
            QFilter qFilter = new QFilter("o_entry.o_app", "=", appNumId);
            qFilter.and(new QFilter("o_entry.o_relateorg.fbasedataid", "=", bizOrgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection glAccountCols = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[]{qFilter});
            if (glAccountCols != null && !glAccountCols.isEmpty()) {
                // Ids come from the organization links only; book-link results never mix in here.
                return glAccountCols.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            }
        }

        // A new empty mutable set is returned when both ids are null or not positive (e.g. 0), or
        // when neither query matches.
        return new HashSet<>();
    }

    /**
     * 根据核算主账簿，获取所有关联的账簿/组织（不同业务应用）
     *
     * @param glAccountBook
     * @return key: 业务应用编码，value：账簿/组织ID集合
     */
    public static Map<String, List<Long>> queryAllBizAccountBook(long glAccountBook) {
        // Stays empty if the book id does not load.
        Map<String, List<Long>> resultMap = new HashMap<>();
        QFilter qFilter = new QFilter("id", "=", glAccountBook);
        DynamicObject accountbook = BusinessDataServiceHelper.loadSingle("gl_accountbook", new QFilter[]{qFilter});
        if (accountbook == null) {
            return resultMap;
        }

        // 账簿部分
        DynamicObjectCollection bEntry = accountbook.getDynamicObjectCollection("b_entry");
        // Each book-entry row gives the ids of its linked books under its application number.
        for (DynamicObject row : bEntry) {
            DynamicObject bApp = row.getDynamicObject("b_app");
            // Rows with no application have no key to store under and are skipped.
            if (bApp == null) {
                continue;
            }
            DynamicObjectCollection relBookCols = row.getDynamicObjectCollection("b_relatebook");
            // Each linked row holds the referenced id in "fbasedataid_id"; an entry with no linked
            // books maps to an empty list.
            List<Long> bookList = relBookCols.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
            // put overwrites, so if two rows share an application number the later row wins.
            resultMap.put(bApp.getString("number"), bookList);
        }

        // 组织部分
        DynamicObjectCollection oEntry = accountbook.getDynamicObjectCollection("o_entry");
        // The organization part runs after the book part, so an application number present in both
        // ends up mapped to its organization ids.
        for (DynamicObject row : oEntry) {
            DynamicObject oApp = row.getDynamicObject("o_app");
            if (oApp == null) {
                continue;
            }
            DynamicObjectCollection relOrgCols = row.getDynamicObjectCollection("o_relateorg");
            List<Long> orgList = relOrgCols.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
            // An organization row replaces any book list stored earlier for the same application
            // number.
            resultMap.put(oApp.getString("number"), orgList);
        }
        // Both detail parts are read from the single loaded book, with no further queries.
        return resultMap;

    }
}
