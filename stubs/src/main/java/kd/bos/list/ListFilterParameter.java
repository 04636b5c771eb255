// Stand-in for the host platform's ListFilterParameter.
package kd.bos.list;

public class ListFilterParameter {
}
