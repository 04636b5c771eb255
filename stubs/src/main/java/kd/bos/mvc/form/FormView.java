// Stand-in for the host platform: the view of a dynamic form.
package kd.bos.mvc.form;

import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
}
