// Stand-in for the host platform's FilterContainer.
package kd.bos.filter;

public class FilterContainer {
}
