// Stand-in for the host platform: the view of a bill (entity edit) form.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
}
