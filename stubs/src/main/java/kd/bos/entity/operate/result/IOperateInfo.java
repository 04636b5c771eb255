// Stand-in for the host platform's IOperateInfo.
package kd.bos.entity.operate.result;

public class IOperateInfo {
}
