/*
 * Looks for one specific use-range filter in a list of filters: ctrlstrategy '5' with status 'C',
 * or id in the T_BD_Account_U rows of one fuseorgid. check must run first. It stores the
 * organization id digits and a copy of the list without that filter. Until a match, the getters
 * return false and null.
 */
package kd.fi.bd.formplugin.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/**
 * AccountQueryOptimizer.java
 *
 * @Description: 会计科目查询根据使用组织进行优化
 */

public class AccountQueryOptimizer {

    private List<QFilter> qFilters;

    private boolean isMatched = false;

    private List<QFilter> otherQFilters;

    private String orgIdStr = null;

    public AccountQueryOptimizer(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }


    /**
     * Matched against each filter's toString, so spacing may vary but wording and case must match;
     * the group captures the organization id digits.
     */
    private static Pattern pattern = Pattern.compile("\\s*\\(ctrlstrategy\\s*=\\s*'5'\\s*AND\\s*status\\s*=\\s*'C'\\s*OR\\s*id\\s*in\\s*\\(\\s*\\(\\s*select\\s*fdataid\\s*from\\s*T_BD_Account_U\\s*where\\s*fuseorgid\\s*=\\s*(\\d*)\\s*\\)\\s*\\)\\s*\\)");

    public void check(){
        if (qFilters != null && !qFilters.isEmpty()) {
            Optional<QFilter> patternFilter = qFilters.stream()
                    .filter(filter ->  Objects.nonNull(filter) && pattern.matcher(filter.toString()).find())
                    .findFirst();
            if (patternFilter.isPresent()) {
                Matcher matcher = pattern.matcher(patternFilter.get().toString());
                matcher.find();
                orgIdStr = matcher.group(1);
                otherQFilters = new ArrayList<>(qFilters.size());
                otherQFilters.addAll(qFilters);
                otherQFilters.remove(patternFilter.get());
                isMatched = true;
            }
        }
    }

    public boolean isMatched() {
        return isMatched;
    }

    public List<QFilter> getOtherQFilters() {
        return otherQFilters;
    }

    public String getOrgIdStr() {
        return orgIdStr;
    }
}
