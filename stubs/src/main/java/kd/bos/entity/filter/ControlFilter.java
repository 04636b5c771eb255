// Stand-in for the host platform's ControlFilter.
package kd.bos.entity.filter;

public class ControlFilter {
}
