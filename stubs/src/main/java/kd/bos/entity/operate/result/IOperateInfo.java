// Stand-in for the host platform: one message of an operation (error or validation info).
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
