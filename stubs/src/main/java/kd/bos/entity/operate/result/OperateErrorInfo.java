// Stand-in for the host platform's OperateErrorInfo.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
}
