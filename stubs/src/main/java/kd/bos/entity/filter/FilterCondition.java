// Stand-in for the host platform's FilterCondition.
package kd.bos.entity.filter;

public class FilterCondition {
}
