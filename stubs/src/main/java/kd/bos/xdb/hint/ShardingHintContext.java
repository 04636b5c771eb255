// Stand-in for the host platform's ShardingHintContext.
package kd.bos.xdb.hint;

public class ShardingHintContext {
}
