// Stand-in for the host platform: base of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** Checks the query before it runs; false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
