// Stand-in for the host platform's FlexBDValueCondition.
package kd.bos.entity.flex;

public class FlexBDValueCondition {
}
