// Stand-in for the host platform's IBaseDataFieldRuleExtService.
package kd.bos.bd.ext;

public interface IBaseDataFieldRuleExtService {
}
