// Stand-in for the host platform's FilterInfo.
package kd.bos.entity.report;

public class FilterInfo {
}
