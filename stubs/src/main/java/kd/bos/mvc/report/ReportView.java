// Stand-in for the host platform's ReportView.
package kd.bos.mvc.report;

public class ReportView {
}
