// Stand-in for the host platform's CodeRuleEntryInfo.
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {
}
