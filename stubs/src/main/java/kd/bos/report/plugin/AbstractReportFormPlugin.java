// Stand-in for the host platform's AbstractReportFormPlugin.
package kd.bos.report.plugin;

public class AbstractReportFormPlugin {
}
