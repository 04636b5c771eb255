// Stand-in for the host platform's BeginOperationTransactionArgs.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
