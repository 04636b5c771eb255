// Stand-in for the host platform's CodeRuleEntryTypeEnum.
package kd.bos.coderule.api.enums;

public class CodeRuleEntryTypeEnum {
}
