/*
 * Pairs one organisation's parameters with an ExcuteCommonResult that starts as success with no
 * messages. getMsgStr joins messages with newlines and gives an empty string when there are none.
 * toString prints null for the org id when param is null.
 */
package kd.fi.bd.accounttableref;

/**
 * 单组织执行结果：执行参数及通用结果
 */
public class SingleOrgExcuteResult {

    private final SingleOrgExcuteParam param;

    private ExcuteCommonResult commonResult = new ExcuteCommonResult();

    public SingleOrgExcuteResult(SingleOrgExcuteParam param) {
        this.param = param;
    }

    public SingleOrgExcuteParam getParam() {
        return param;
    }

    public ExcuteCommonResult getCommonResult() {
        return commonResult;
    }

    public void setCommonResult(ExcuteCommonResult commonResult) {
        this.commonResult = commonResult;
    }

    /**
     * 提示信息，每条一行
     */
    public String getMsgStr() {
        return String.join("\n", commonResult.getMsgs());
    }

    @Override
    public String toString() {
        return "SingleOrgExcuteResult{orgId=" + (param == null ? null : param.getOrgId()) + ", commonResult=" + commonResult + '}';
    }
}
