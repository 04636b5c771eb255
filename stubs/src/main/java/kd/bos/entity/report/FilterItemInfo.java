// Stand-in for the host platform's FilterItemInfo.
package kd.bos.entity.report;

public class FilterItemInfo {
}
