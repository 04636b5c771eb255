// Stand-in for the host platform's OperateOption.
package kd.bos.dataentity;

public class OperateOption {
}
