// Stand-in for the host platform's ReportQueryParam.
package kd.bos.entity.report;

public class ReportQueryParam {
}
