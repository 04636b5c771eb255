// Stand-in for the host platform's BeforeOperationArgs.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
