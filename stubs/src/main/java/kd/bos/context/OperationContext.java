// Stand-in for the host platform's OperationContext.
package kd.bos.context;

public class OperationContext {
}
