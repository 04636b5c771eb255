// Stand-in for the host platform's ReturnOperationArgs.
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
