// Stand-in for the host platform: the result an operation returns to its caller.
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {
    private OperationResult operationResult;

    public ReturnOperationArgs(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
