// Stand-in for the host platform's HintCondition.
package kd.bos.xdb.hint;

public class HintCondition {
}
