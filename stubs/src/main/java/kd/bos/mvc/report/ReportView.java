// Stand-in for the host platform: a report page.
package kd.bos.mvc.report;

import kd.bos.mvc.form.FormView;

public class ReportView extends FormView {
}
