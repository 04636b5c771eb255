/*
 * Defines voucher bill-status codes "A" to "D", check-status codes "a" to "c" and error flags.
 * canModify reads both status fields from a voucher object. parseStatusInFilter turns a QFilter on
 * bill status into the set of bill statuses that filter lets through. notSubmitted reports whether
 * that set has neither SUBMITTED nor AUDITTED, and isFilterNotSubmittedVoucher chains the two.
 */
package kd.fi.bd.consts;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 凭证的各种单据状态
 *
 */
public class VoucherStatus {

    /**
     * 暂存
     */
    public static final String TEMP = "A";
    /**
     * 已提交
     */
    public static final String SUBMITTED = "B";
    public static final String AUDITTED = "C";
    public static final String CANCELLED = "D";

    /**
     * 无审核状态
     */
    public static final String NONCHECK = "a";
    /**
     * 未审核
     */
    public static final String UNCHECK = "b";
    /**
     * 已审核
     */
    public static final String CHECKED = "c";

    /**
     * 有错误：1
     * 无错误：0
     */
    public static final String HAS_ERROR = "1";
    public static final String NO_ERROR = "0";

    /**
     * Returns true only when billstatus is A or B and ischeck is a or b. For example, B with b
     * gives true, C with a gives false, and A with c gives false; a null field equals neither
     * code, so the result is false.
     */
    public static boolean canModify(DynamicObject voucherDyn) {
        String billStatus = voucherDyn.getString(Voucher.STATUS);
        String checkStatus = voucherDyn.getString(Voucher.ISCHECK);
        return (TEMP.equals(billStatus) || SUBMITTED.equals(billStatus))
                && (NONCHECK.equals(checkStatus) || UNCHECK.equals(checkStatus));
    }

    public static String[] allBillStatus() {
        // Builds a new array on each call, so callers may change it without affecting the
        // constants.
        return new String[]{TEMP, SUBMITTED, CANCELLED, AUDITTED};
    }

    /**
     * 传入的状态中，不包含有审核和已提交
     */
    public static boolean notSubmitted(Collection<String> status) {
        // An empty or null collection gives false. The match ignores case, so {"A","D"} gives
        // true, while {"A","c"} gives false because "c" counts as AUDITTED "C".
        if (CollectionUtils.isNotEmpty(status)) {
            return status.stream().noneMatch(x -> SUBMITTED.equalsIgnoreCase(x) || AUDITTED.equalsIgnoreCase(x));
        }
        return false;
    }

    /**
     * 判断过滤中过滤的凭证状态是否只有暂存和作废
     */
    public static boolean isFilterNotSubmittedVoucher(QFilter filter) {
        // A filter that lets through no known status gives an empty set, so this returns false.
        return notSubmitted(parseStatusInFilter(filter));
    }

    public static Set<String> parseStatusInFilter(QFilter filter) {
        final String cp = filter.getCP();
        Set<String> statusSet = new HashSet<>(4);
        Set<String> allStatusSet = Sets.newHashSet(allBillStatus());
        // Values outside A to D are dropped. This check is case-sensitive, unlike notSubmitted, so
        // "a" here is discarded.
        QFilterBuilder.parseContainerValues(filter.getValue(), x -> {
            String status = x.toString();
            if (allStatusSet.contains(status)) {
                statusSet.add(status);
            }
        });
        // For example, "in" with ["A","D"] gives {A,D}, and "!=" with "B" gives {A,C,D}. Any other
        // operator, such as ">", gives an empty set, which makes isFilterNotSubmittedVoucher
        // return false.
        switch (cp) {
            case "in":
            case "=":
                return statusSet;
            case "not in":
            case "!=":
                // Removes the named statuses from the full set of four, leaving only the statuses
                // the negated filter still admits.
                allStatusSet.removeIf(statusSet::contains);
                return allStatusSet;
            case "is not null":
                //  作为条件的时候默认过滤出所有的值
                return allStatusSet;
            default:
                return Collections.emptySet();
        }
    }
}
