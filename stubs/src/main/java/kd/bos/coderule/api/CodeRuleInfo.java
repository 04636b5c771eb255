// Stand-in for the host platform: a code rule with its segments.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

public class CodeRuleInfo {
    private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();

    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }
}
