// Stand-in for the host platform's CodeRuleInfo.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
