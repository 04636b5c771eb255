// Stand-in for the host platform's ControlFilters.
package kd.bos.entity.filter;

public class ControlFilters {
}
