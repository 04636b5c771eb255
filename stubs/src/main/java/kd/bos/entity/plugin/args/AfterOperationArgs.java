// Stand-in for the host platform's AfterOperationArgs.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
