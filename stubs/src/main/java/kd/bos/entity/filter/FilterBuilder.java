// Stand-in for the host platform's FilterBuilder.
package kd.bos.entity.filter;

public class FilterBuilder {
}
