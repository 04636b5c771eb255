// Stand-in for the host platform's OperateInfo.
package kd.bos.entity.operate.result;

public class OperateInfo {
}
