// Stand-in for the host platform's FilterContainerFilterValues.
package kd.bos.filter;

public class FilterContainerFilterValues {
}
